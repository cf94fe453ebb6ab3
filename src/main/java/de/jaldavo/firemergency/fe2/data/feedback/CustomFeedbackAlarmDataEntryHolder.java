/*
 * Collects CustomFeedbackAlarmDataEntry objects in one mutable list, in the order they were added,
 * and hands that list out directly.
 */
package de.jaldavo.firemergency.fe2.data.feedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomFeedbackAlarmDataEntryHolder {

    private final List<CustomFeedbackAlarmDataEntry> entries = new ArrayList<>();

    public void addEntry(CustomFeedbackAlarmDataEntry entry) {
        entries.add(entry);
    }

    /**
     * The varargs array is wrapped with Arrays.asList and appended element by element, so a
     * duplicate entry is kept twice.
     */
    public void addEntries(CustomFeedbackAlarmDataEntry... entrys) {
        entries.addAll(Arrays.asList(entrys));
    }

    public void addEntries(List<CustomFeedbackAlarmDataEntry> addEntries) {
        entries.addAll(addEntries);
    }

    /**
     * Returns the internal list itself, not a copy, so any change a caller makes alters this
     * holder's contents.
     */
    public List<CustomFeedbackAlarmDataEntry> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return "CustomFeedbackAlarmDataEntryHolder{" +
                "entries=" + entries +
                '}';
    }
}
