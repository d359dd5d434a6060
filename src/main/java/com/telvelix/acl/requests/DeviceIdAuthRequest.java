/*
 * Builds a device-based OAuth token request. At construction it reads the device ID, SIM ID and
 * radio type from DeviceIdUtil, and for each non-empty ID it also derives an MD5 hex digest of
 * that ID joined with a string resource. The second constructor takes the SIM ID from the caller
 * instead of the device. loadData then sends all five values, the device_meid_only grant type and
 * the base class's auth header value. Equality and hashing use only the raw IDs and the radio
 * type, because the digests are derived from those IDs.
 */
package com.telvelix.acl.requests;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telvelix.acl.R;
import com.telvelix.acl.model.GrantType;
import com.telvelix.acl.model.OAuthToken;
import com.telvelix.acl.model.PhoneRadioType;
import com.telvelix.acl.requests.auth.AuthorizingRequest;
import com.telvelix.acl.util.DeviceIdUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdAuthRequest extends AuthorizingRequest<OAuthToken> {

    private final String deviceId;
    private final String deviceSid;
    private final String deviceId2;
    private final String deviceSid2;
    private final PhoneRadioType phoneRadioType;


    public DeviceIdAuthRequest(Context cxt) {
        super(OAuthToken.class);

        this.deviceId = DeviceIdUtil.getDeviceId(cxt);
        // An empty or null device ID leaves the digest null rather than hashing the resource
        // string alone; TextUtils.isEmpty treats null as empty.
        this.deviceId2 = (TextUtils.isEmpty(DeviceIdUtil.getDeviceId(cxt))) ? null : md5(DeviceIdUtil.getDeviceId(cxt) + cxt.getString(R.string.telvelix_free));
        // Prints the digest, or the text "null" when none was made, because "" + null yields
        // "null".
        Log.d("Hashed DeviceID2 = ", "" + deviceId2);

        this.deviceSid = DeviceIdUtil.getDeviceSim(cxt);
        this.deviceSid2 = (TextUtils.isEmpty(DeviceIdUtil.getDeviceSim(cxt))) ? null : md5(DeviceIdUtil.getDeviceSim(cxt) + cxt.getString(R.string.telvelix_free));
        Log.d("Hashed DeviceSid2 = ", "" + deviceSid2);

        this.phoneRadioType = DeviceIdUtil.getDevicePhoneType(cxt);
    }

    public DeviceIdAuthRequest(Context cxt, String deviceSid) {
        super(OAuthToken.class);

        this.deviceId = DeviceIdUtil.getDeviceId(cxt);
        this.deviceId2 = (TextUtils.isEmpty(DeviceIdUtil.getDeviceId(cxt))) ? null : md5(DeviceIdUtil.getDeviceId(cxt) + cxt.getString(R.string.telvelix_free));
        Log.d("Hashed DeviceID2 = ", "" + deviceId2);
        this.deviceSid = deviceSid;
        // The caller's SIM ID is hashed the same way, so a null or empty argument gives a null
        // deviceSid2.
        this.deviceSid2 = (TextUtils.isEmpty(deviceSid)) ? null : md5(deviceSid + cxt.getString(R.string.telvelix_free));
        Log.d("Hashed DeviceSid2 = ", "" + deviceSid2);
        this.phoneRadioType = DeviceIdUtil.getDevicePhoneType(cxt);
    }

    @Override
    public OAuthToken loadData() {
        // Arguments are positional: the raw ID, its digest, the raw SIM ID, its digest, the radio
        // type and then the grant type.
        return getService().authWithDeviceId(getAuthHeaderValue(), deviceId, deviceId2, deviceSid, deviceSid2, phoneRadioType, GrantType.device_meid_only);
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
        DeviceIdAuthRequest that = (DeviceIdAuthRequest) o;
        return Objects.equal(this.deviceId, that.deviceId) &&
                Objects.equal(this.deviceSid, that.deviceSid) &&
                Objects.equal(this.phoneRadioType, that.phoneRadioType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId, deviceSid, phoneRadioType);
    }


    /**
     * Returns the 32-character lowercase hex MD5 of s's bytes in the platform default charset, or
     * an empty string if MD5 is unavailable; a null s throws NullPointerException at getBytes.
     * Each byte is masked to 0..255 and ORed with 0x100, so toHexString always gives three digits.
     * For byte 0x0A that is "10a", and substring(1, 3) keeps "0a".
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String (0x100 keeps a leading zero for each byte)
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(messageDigest[i] & 0xFF | 0x100).substring(1, 3));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
