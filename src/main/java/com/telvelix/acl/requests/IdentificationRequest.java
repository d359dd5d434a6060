/*
 * Identifies the phone to the service from its device ID, SIM ID and radio type, without an auth
 * header: it extends TelveLixRequest and overrides loadDataFromNetwork rather than an authorised
 * loadData. The one-argument constructor reads all three values from DeviceIdUtil, and the
 * two-argument one takes the SIM ID from the caller. The values are read once, into final fields,
 * so a request built before a SIM change keeps the old ID.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.PhoneIdentification;
import com.telvelix.acl.model.PhoneRadioType;
import com.telvelix.acl.requests.auth.TelveLixRequest;
import com.telvelix.acl.util.DeviceIdUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class IdentificationRequest extends TelveLixRequest<PhoneIdentification> {

    private final String deviceId;
    private final String deviceSid;
    private final PhoneRadioType phoneRadioType;


    public IdentificationRequest(Context cxt) {
        super(PhoneIdentification.class);

        this.deviceId = DeviceIdUtil.getDeviceId(cxt);
        this.deviceSid = DeviceIdUtil.getDeviceSim(cxt);
        this.phoneRadioType = DeviceIdUtil.getDevicePhoneType(cxt);
    }

    public IdentificationRequest(Context cxt, String deviceSid) {
        super(PhoneIdentification.class);

        this.deviceId = DeviceIdUtil.getDeviceId(cxt);
        // Null or empty is stored as given; unlike DeviceIdAuthRequest, no digest is derived.
        this.deviceSid = deviceSid;
        this.phoneRadioType = DeviceIdUtil.getDevicePhoneType(cxt);
    }

    @Override
    public PhoneIdentification loadDataFromNetwork() {
        // Sends the raw IDs only, with no hashed copies.
        return getService().identify(deviceId, deviceSid, phoneRadioType);
    }

    public String getDeviceId(){
        return deviceId;
    }

    public String getDeviceSid(){
        return deviceSid;
    }

    public PhoneRadioType getPhoneRadioType(){
        return phoneRadioType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("deviceId", deviceId)
                .add("deviceSid", deviceSid)
                .add("phoneRadioType", phoneRadioType)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IdentificationRequest that = (IdentificationRequest) o;
        // All three fields define equality, so two requests built on the same device and SIM
        // compare equal and hash alike.
        return Objects.equal(this.deviceId, that.deviceId) &&
                Objects.equal(this.deviceSid, that.deviceSid) &&
                Objects.equal(this.phoneRadioType, that.phoneRadioType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId, deviceSid, phoneRadioType);
    }
}
