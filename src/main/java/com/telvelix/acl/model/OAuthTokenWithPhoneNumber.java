/*
 * OAuthToken variant that also reads the phone_number JSON property into a public field.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OAuthTokenWithPhoneNumber extends OAuthToken {
    @JsonProperty("phone_number")
    public String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
