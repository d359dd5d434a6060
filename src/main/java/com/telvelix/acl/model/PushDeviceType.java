/*
 * Kinds of device that can be registered for push notifications.
 */
package com.telvelix.acl.model;

public enum PushDeviceType {

    FPOP_PHONE, FPOP_BYOD, OTT_ANDROID, OTT_IOS
}
