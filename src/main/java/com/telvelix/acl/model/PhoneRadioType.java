/*
 * Radio types a phone may report: CDMA, GSM, SIP or none.
 */
package com.telvelix.acl.model;

public enum PhoneRadioType {
    PHONE_TYPE_CDMA,
    PHONE_TYPE_GSM,
    PHONE_TYPE_NONE,
    PHONE_TYPE_SIP
}
