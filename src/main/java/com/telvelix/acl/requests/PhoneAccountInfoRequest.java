/*
 * Fetches AccountInfo for the account, optionally describing the current device. Each constructor
 * fixes the device ID, the value from DeviceIdUtil.getDeviceSim and the radio type. loadData then
 * passes these unchanged to getPhoneAccountInfo.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.AccountInfo;
import com.telvelix.acl.model.PhoneRadioType;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.telvelix.acl.util.DeviceIdUtil;

public class PhoneAccountInfoRequest extends AuthorizedRequest<AccountInfo> {

    private final String deviceId;
    private final String deviceSid;
    private final PhoneRadioType phoneRadioType;

    /**
     * Without a context, all three device fields are sent as null.
     */
    public PhoneAccountInfoRequest() {
        super(AccountInfo.class);
        deviceId = null;
        deviceSid = null;
        phoneRadioType = null;
    }

    public PhoneAccountInfoRequest(Context context) {
        super(AccountInfo.class);
        deviceId = DeviceIdUtil.getDeviceId(context);
        deviceSid = DeviceIdUtil.getDeviceSim(context);
        phoneRadioType = DeviceIdUtil.getDevicePhoneType(context);
    }

    /**
     * The caller-supplied deviceSid replaces the one DeviceIdUtil would read; the other two fields
     * still come from the context.
     */
    public PhoneAccountInfoRequest(Context context, String deviceSid) {
        super(AccountInfo.class);
        deviceId = DeviceIdUtil.getDeviceId(context);
        this.deviceSid = deviceSid;
        phoneRadioType = DeviceIdUtil.getDevicePhoneType(context);
    }

    @Override
    public AccountInfo loadData(String accessToken) {
        return getService().getPhoneAccountInfo(accessToken, deviceId, deviceSid, phoneRadioType);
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
}
