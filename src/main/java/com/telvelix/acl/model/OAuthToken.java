/*
 * Jackson maps the token response's snake_case keys onto these fields, which are handed out as a
 * TokenInfo.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth token response of the auth server.
 */
public class OAuthToken implements TokenInfoProvider {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("expires_in")
    private int expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public TokenInfo getTokenInfo() {
        // Builds a new TokenInfo on every call; expiresIn stays 0 when the response lacks it.
        return new TokenInfo(accessToken, refreshToken, expiresIn);
    }
}
