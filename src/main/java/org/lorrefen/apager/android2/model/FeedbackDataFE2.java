/*
 * Holds one feedback answer: a string id, a numeric feedback id, an EStatus state, free text, a
 * shared secret and a feedback entry id. Every field is set once in the constructor and exposed
 * only through getters. feedbackEntryId is not final, but no method in this class changes it.
 */
package org.lorrefen.apager.android2.model;

import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;

public class FeedbackDataFE2 {


    /**
     * Kept alongside the numeric idFeedback; the two identifiers are separate values and are not
     * derived from each other.
     */
    private final String id;
    private final long idFeedback;
    /**
     * The state type comes from FeedbackUtils rather than this model package.
     */
    private final FeedbackUtils.EStatus state;
    private final String free;
    private final String sharedSecret;
    private String feedbackEntryId;

// --------------------------- CONSTRUCTORS ---------------------------

    public FeedbackDataFE2(final String id, final long idFeedback, final FeedbackUtils.EStatus state, final String free,
                           final String sharedSecret, final String feedbackEntryId)
    {
        // Arguments are stored as given with no null checks, so any field can read back null.
        this.id            = id;
        this.idFeedback    = idFeedback;
        this.state         = state;
        this.free          = free;
        this.sharedSecret  = sharedSecret;
        this.feedbackEntryId = feedbackEntryId;
    }

    // --------------------- GETTER / SETTER ---------------------
    public String getSharedSecret() {
        return sharedSecret;
    }

    public String getId() {
        return id;
    }

    public long getIdFeedback() {
        return idFeedback;
    }

    public FeedbackUtils.EStatus getState() {
        return state;
    }

    public String getFree() {
        return free;
    }

    public String getFeedbackEntryId() {
        return feedbackEntryId;
    }

    @Override
    public String toString() {
        // Prints all six fields, including sharedSecret as stored.
        return "FeedbackDataFE2{" +
                "id='" + id + '\'' +
                ", idFeedback=" + idFeedback +
                ", state=" + state +
                ", free='" + free + '\'' +
                ", sharedSecret='" + sharedSecret + '\'' +
                ", feedbackEntryId='" + feedbackEntryId + '\'' +
                '}';
    }

}
