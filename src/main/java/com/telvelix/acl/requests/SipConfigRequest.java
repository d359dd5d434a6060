/*
 * Asks the API service for a SipConfig, identifying the device by its id, a SIM value and its
 * phone radio type. All three are read from the device through DeviceIdUtil when the request is
 * built, unless the caller supplies the SIM value. loadData then forwards the stored values with
 * the auth token, and equality and hashing cover those three fields.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.PhoneRadioType;
import com.telvelix.acl.model.SipConfig;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.telvelix.acl.util.DeviceIdUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Request a new SipConfig.
 */
public class SipConfigRequest extends AuthorizedRequest<SipConfig> {

    private final String deviceId, deviceSid;
    private final PhoneRadioType phoneRadioType;

    /**
     * All three device values are read here, once, so a change on the device after construction is
     * not seen by this request.
     */
    public SipConfigRequest(Context context) {
        super(SipConfig.class);
        this.deviceId = DeviceIdUtil.getDeviceId(context);
        this.deviceSid = DeviceIdUtil.getDeviceSim(context);
        this.phoneRadioType = DeviceIdUtil.getDevicePhoneType(context);
    }

    /**
     * Works like the one-argument constructor, but the caller's deviceSid replaces the value from
     * DeviceIdUtil.getDeviceSim.
     */
    public SipConfigRequest(Context context, String deviceSid) {
        super(SipConfig.class);
        this.deviceId = DeviceIdUtil.getDeviceId(context);
        this.deviceSid = deviceSid;
        this.phoneRadioType = DeviceIdUtil.getDevicePhoneType(context);
    }

    @Override
    public SipConfig loadData(String authToken) {
        return getService().sipConfig(authToken, deviceId, deviceSid, phoneRadioType);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceSid() {
        return deviceSid;
    }

    public PhoneRadioType getPhoneRadioType() {
        return phoneRadioType;
    }

    @Override
    public boolean equals(Object o) {
        // Two requests are equal only when device id, SIM value and radio type all match, with
        // null matching null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SipConfigRequest request = (SipConfigRequest) o;
        return Objects.equal(deviceId, request.deviceId) &&
                Objects.equal(deviceSid, request.deviceSid) &&
                Objects.equal(phoneRadioType, request.phoneRadioType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId, deviceSid, phoneRadioType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("deviceId", deviceId)
                .add("deviceSid", deviceSid)
                .add("phoneRadioType", phoneRadioType)
                .toString();
    }

}
