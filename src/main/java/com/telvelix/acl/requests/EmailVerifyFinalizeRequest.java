/*
 * Finishes email verification and yields an OAuth token with a phone number. The constructor
 * stores the email, password, verification code and device ID, and parses an optional campaign
 * query string into a map. It then computes a custom parameter from the endpoint path and a sorted
 * map of the email, serial and code. loadData sends all of these with the base class's auth
 * header. Equality and hashing cover the email, password, serial and tracker map; toString shows
 * the tracker rejoined as a query string and leaves out the password and code.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.OAuthTokenWithPhoneNumber;
import com.telvelix.acl.requests.auth.AuthorizingRequest;
import com.telvelix.acl.util.ApiVerifyGen;
import com.telvelix.acl.util.DeviceIdUtil;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EmailVerifyFinalizeRequest extends AuthorizingRequest<OAuthTokenWithPhoneNumber> {
    private final String email;
    private final String password;
    private final String deviceSerial;
    /**
     * Decoded campaign key/value pairs. This is never null, because splitQuery returns an empty
     * map for missing input.
     */
    private final Map<String, String> campaignTracker;
    private final String verificationCode;
    private final String custom;

    /**
     * Rebuilds a query string from the tracker for toString, so {a=1} prints as "a=1". Values are
     * not re-encoded, so "x y" prints with its space, and pair order follows HashMap iteration.
     */
    final Joiner.MapJoiner mapJoiner = Joiner.on('&').withKeyValueSeparator("=");


    public EmailVerifyFinalizeRequest(Context cxt, String email,String pwd, String verificationCode, String ... campaignTracker) {
        super(OAuthTokenWithPhoneNumber.class);
        this.email = email;
        this.password= pwd;
        this.deviceSerial = DeviceIdUtil.getDeviceId(cxt);
        // Only the first vararg is read. With no argument or a null array the input is "", which
        // splits into one piece with no '=', so the map comes out empty.
        this.campaignTracker = splitQuery((campaignTracker != null && campaignTracker.length> 0) ? campaignTracker[0] : "");
        this.verificationCode = verificationCode;
        // This must run after email, deviceSerial and verificationCode are assigned, because
        // generateParamMap reads those fields; run earlier, it would put nulls into the map.
        custom = ApiVerifyGen.generateCustomParam(cxt, "/api/phone/email/verify/finalize", generateParamMap());
    }


    @Override
    public OAuthTokenWithPhoneNumber loadData() {
        return getService().emailVerifyFinalize(getAuthHeaderValue(), email, password, deviceSerial, verificationCode, custom, campaignTracker);
    }

    public String getEmail(){
        return email;
    }

    public String getPassword(){
        return password;
    }

    public String getDeviceSerial(){
        return deviceSerial;
    }

    public Map<String, String> getCampaignTracker(){
        return campaignTracker;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmailVerifyFinalizeRequest that = (EmailVerifyFinalizeRequest) o;
        return Objects.equal(this.email, that.email) &&
                Objects.equal(this.password, that.password) &&
                Objects.equal(this.deviceSerial, that.deviceSerial) &&
                Objects.equal(this.campaignTracker, that.campaignTracker);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(email, password, deviceSerial, campaignTracker);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("email", email)
                .add("deviceSerial", deviceSerial)
                .add("campaignReferrer", mapJoiner.join(campaignTracker))
                .toString();
    }

    /**
     * Splits "a=1&b=x%20y" into {a=1, b="x y"}. Pairs without '=' or with a malformed escape are
     * skipped, a repeated key keeps its last value, and null gives an empty map.
     */
    public static Map<String, String> splitQuery(String query) {
        Map<String, String> query_pairs = new HashMap<>();
        if(query == null)
            return query_pairs;
        String[] pairs;
        try {
            // Empty pieces from a doubled '&' contain no '=' and are skipped below.
            pairs = query.split("&");
            for (String pair : pairs) {
                // Only the first '=' splits a pair, so "a=b=c" maps a to "b=c", and "=v" maps the
                // empty key to v.
                int idx = pair.indexOf("=");
                if (idx < 0)
                    continue;
                try {
                    query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                } catch (IllegalArgumentException e) {
                    // A malformed escape such as "50%off" leaves this pair out.
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            System.out.println ("COULD NOT DECODE CAMPAIGN PARAMETERS (UnsupportedEncodingException)!");
        }
        return query_pairs;
    }


    private Map<String, String> generateParamMap() {
        // TreeMap iterates keys alphabetically (deviceSerial, email, verificationCode), so
        // ApiVerifyGen sees a fixed order whatever order the puts are written in.
        Map<String, String> params = new TreeMap<>();
        params.put("email", email);
        params.put("deviceSerial", deviceSerial);
        params.put("verificationCode", verificationCode);
        return params;
    }

}
