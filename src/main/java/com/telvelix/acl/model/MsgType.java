/*
 * Message and event kinds, ranging from calls and SMS to settings and notifications.
 */
package com.telvelix.acl.model;

public enum MsgType {
    PHONE_CALL,
    MISSED_CALL,
    SMS,
    MMS,
    VVM_MSG,
    SETTING,
    NOTIFICATION,
    VVM_TRANSCRIPT,
    SMS_STATUS
}
