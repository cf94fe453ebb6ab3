package org.lorrefen.apager.android2.model;

/**
 * This class is used to model user-defined texts for feedback.<br>
 * It may either be just short-term predefined text for later use or it may be favorite custom text,
 * which always has the same text and may always be used.
 *
 */
public class FeedbackCustomTextData {


    private String customText;
    /**
     * Defaults to the empty string rather than null, so the favorite constructor leaves it empty.
     */
    private String feedbackEntryId = "";
    private boolean isFavorite;

// --------------------------- CONSTRUCTORS ---------------------------

    public FeedbackCustomTextData(final String customText, final boolean isFavorite) {
        // feedbackEntryId keeps its empty-string default here.
        this.customText = customText;
        this.isFavorite = isFavorite;
    }

    /**
     * Always builds a non-favorite entry tied to the given feedback entry id.
     */
    public FeedbackCustomTextData(final String customText, final String feedbackEntryId) {
        this.customText = customText;
        this.feedbackEntryId = feedbackEntryId;
        this.isFavorite = false;
    }

// --------------------- GETTER / SETTER ---------------------


   public String getCustomText() {
      return customText;
   }

   public boolean isFavorite() {
      return isFavorite;
   }

   public void setCustomText(final String customText) {
      this.customText = customText;
   }

   public void setFavorite(final boolean favorite) {
      isFavorite = favorite;
   }

	public String getFeedbackEntryId() {
		return feedbackEntryId;
	}

	public void setFeedbackEntryId(String feedbackEntryId) {
		this.feedbackEntryId = feedbackEntryId;
	}

}
