/*
 * Registers a push token for this device with the service; since no data comes back, the request
 * is typed on Void. Each constructor captures the device ID, a deviceSid (read from
 * DeviceIdUtil.getDeviceSim or given by the caller) and the radio type from the Context. loadData
 * sends these, with the token and push device type, to registerPushToken. Equality, hashing and
 * toString cover all five fields.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.PhoneRadioType;
import com.telvelix.acl.model.PushDeviceType;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.telvelix.acl.util.DeviceIdUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class RegisterPushTokenRequest extends AuthorizedRequest<Void> {

    private final String pushToken;
    private final String deviceId;
    private final String deviceSid;
    private final PhoneRadioType phoneRadioType;
    private final PushDeviceType pushDeviceType;

    /**
     * All device fields are read from the context here, at construction, not when the request
     * later runs.
     */
    public RegisterPushTokenRequest(Context context, String pushToken, PushDeviceType pushDeviceType) {
        super(Void.class);
        this.pushToken = pushToken;
        deviceId = DeviceIdUtil.getDeviceId(context);
        deviceSid = DeviceIdUtil.getDeviceSim(context);
        phoneRadioType = DeviceIdUtil.getDevicePhoneType(context);
        this.pushDeviceType = pushDeviceType;
    }

    /**
     * Same as the constructor above, except that the given deviceSid is used instead of reading it
     * through DeviceIdUtil.
     */
    public RegisterPushTokenRequest(Context context, String pushToken, PushDeviceType pushDeviceType, String deviceSid) {
        super(Void.class);
        this.pushToken = pushToken;
        deviceId = DeviceIdUtil.getDeviceId(context);
        this.deviceSid = deviceSid;
        phoneRadioType = DeviceIdUtil.getDevicePhoneType(context);
        this.pushDeviceType = pushDeviceType;
    }

    @Override
    public Void loadData(String accessToken) {
        // pushDeviceType precedes phoneRadioType in this call, the reverse of their field order.
        getService().registerPushToken(accessToken, pushToken, deviceId, deviceSid, pushDeviceType, phoneRadioType);
        // Whatever registerPushToken produces is not kept; the request always completes with null.
        return null;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceSid() {
        return deviceSid;
    }

    public PushDeviceType getPushDeviceType() {
        return pushDeviceType;
    }

    public PhoneRadioType getPhoneRadioType() {
        return phoneRadioType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegisterPushTokenRequest that = (RegisterPushTokenRequest) o;
        // Objects.equal lets any of the five fields, such as a null deviceSid, match a null on the
        // other side.
        return Objects.equal(pushToken, that.pushToken) &&
                Objects.equal(deviceId, that.deviceId) &&
                Objects.equal(deviceSid, that.deviceSid) &&
                Objects.equal(pushDeviceType, that.pushDeviceType) &&
                Objects.equal(phoneRadioType, that.phoneRadioType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pushToken, deviceId, deviceSid, pushDeviceType, phoneRadioType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("pushToken", pushToken)
                .add("deviceId", deviceId)
                .add("deviceSid", deviceSid)
                .add("pushDeviceType", pushDeviceType)
                .add("phoneRadioType", phoneRadioType)
                .toString();
    }
}
