/*
 * Reads the device_info JSON property into one of the five DeviceInfo constants, exposed through
 * getDeviceInfo.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PhoneIdentification {
    public enum DeviceInfo {
        PHONE_ACCOUNT,
        PHONE_ACCOUNT_BYOD,
        PHONE_NO_ACCOUNT,
        OTT,
        DATA_ONLY_SIM
    }

    @JsonProperty("device_info")
    private DeviceInfo deviceInfo;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
