package de.jaldavo.firemergency.fe2.data.feedback;

/**
 * One feedback answer an alarm offers: its text and the id sent back with it.
 */
public class CustomFeedbackAlarmDataEntry {

    private String name;
    private String feedbackEntryId;

    public String getName() {
        return name;
    }

    public String getFeedbackEntryId() {
        return feedbackEntryId;
    }
}
