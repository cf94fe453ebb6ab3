package org.lorrefen.apager.android2.services.auto;

/**
 * Action and extra keys shared by the notification builder and the receivers. Both sides must use
 * the same values, or callbacks will not match.
 */
public class AutoMessagingService {
    /**
     * Intent action to identify read events.
     */
    public static final String READ_ACTION = "org.lorrefen.apager.android2.services.auto.ACTION_MESSAGE_READ";

    /**
     * Intent action to identify reply events
     */
    public static final String REPLY_ACTION = "org.lorrefen.apager.android2.services.auto.ACTION_MESSAGE_REPLY";

    /**
     * The key for retrieving a conversation ID from an auto Intent
     */
    public static final String CONVERSATION_ID = "conversation_id";

    /**
     * The key for retrieving a remote reply from an auto Intent
     */
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
}
