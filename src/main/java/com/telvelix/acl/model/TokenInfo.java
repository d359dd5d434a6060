/*
 * Access and refresh token pair with a lifetime in seconds and an optional prefix type. The three
 * token fields are fixed at construction, and only the prefix can change later.
 */
package com.telvelix.acl.model;

public class TokenInfo {

    private final String accessToken;
    private final String refreshToken;
    /**
     * A whole number of seconds; for example, 3600 means one hour.
     */
    private final int expirationSeconds;
    /**
     * The only mutable field. It stays null when the three-argument constructor is used.
     */
    private String prefixType;

    public TokenInfo(String accessToken, String refreshToken, int expirationSeconds) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationSeconds = expirationSeconds;
    }

    public TokenInfo(String accessToken, String refreshToken, int expirationSeconds, String prefixType) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationSeconds = expirationSeconds;
        this.prefixType = prefixType;
    }

    public String getPrefixType() {
        return prefixType;
    }

    public void setPrefixType(String prefixType) {
        this.prefixType = prefixType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpirationSeconds() {
        return expirationSeconds;
    }

}
