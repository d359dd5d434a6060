/*
 * Defines string constants for two broadcast intent actions, one for a new voicemail and one for a
 * transcribed voicemail, plus the extra keys used with each.
 */
package com.telvelix.acl;

/**
 * This interface contains the intent actions and extras used by the TelvelixACL for voicemail notifications
 */
public interface IntentMessages {

    /**
     * The three keys below go with this action.
     */
    public static final String NEW_VOICEMAIL_RECEIVED                      = "com.telvelix.acl.NEW_VOICEMAIL_RECEIVED";
    public static final String VOICEMAIL_EXTRA_CALLER_ID                   = "caller_id";
    public static final String VOICEMAIL_EXTRA_START_TIME                  = "start_time";
    public static final String VOICEMAIL_EXTRA_STOP_TIME                   = "stop_time";

    /**
     * Its extra keys, msg_id and body, are generic, so a receiver should check the action before
     * reading them.
     */
    public static final String NEW_TRANSCRIBED_VOICEMAIL_RECEIVED                   = "com.telvelix.acl.NEW_TRANSCRIBED_VOICEMAIL_RECEIVED";
    public static final String TRANSCRIBED_VOICEMAIL_ID               = "msg_id";
    public static final String TRANSCRIBED_VOICEMAIL_BODY                  = "body";
}
