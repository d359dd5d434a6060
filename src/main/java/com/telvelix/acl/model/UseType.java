/*
 * Use categories, ranging from home and wireless to phone, OTT phone, SIM card and SIM data.
 */
package com.telvelix.acl.model;

public enum UseType {
    WIRELESS, 
    HOME, 
    PHONE,
    PHONE_OTT,
    SIMCARD,
    SIM_DATA
}
