/*
 * Holds the client credentials, the token prefix type and the AuthTokenStorage that token-aware
 * requests share. It builds the Basic authorization header and copies this state into another
 * request through applyProperties.
 */
package com.telvelix.acl.requests.auth;

import android.util.Base64;

import com.telvelix.acl.common.AuthTokenStorage;

public abstract class TokenBasedRequest<RESPONSE> extends TelveLixRequest<RESPONSE> {

    private String login;
    private String secret;
    private String type;

    private AuthTokenStorage authTokenStorage;

    public TokenBasedRequest(Class<RESPONSE> clazz) {
        super(clazz);
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setPrefixType(String type) {
        this.type = type;
    }

    public String getPrefixType() {
        return type;
    }

    public AuthTokenStorage getAuthTokenStorage() {
        return authTokenStorage;
    }

    public void setAuthTokenStorage(AuthTokenStorage authTokenStorage) {
        this.authTokenStorage = authTokenStorage;
    }

    public String getAuthHeaderValue() {
        return encodeCredentialsForBasicAuthorization(login, secret);
    }

    /**
     * Joins login and secret with a colon and Base64-encodes the bytes without line wraps, so
     * login app and secret pw give Basic YXBwOnB3. A null field is concatenated as the text null.
     */
    private String encodeCredentialsForBasicAuthorization(String login, String password) {
        String userNameAndPassword = login + ":" + password;
        return "Basic " + Base64.encodeToString(userNameAndPassword.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Copies storage, login, secret and service but not the prefix type, so the target request
     * keeps its own prefix.
     */
    public <R extends TokenBasedRequest> R applyProperties(R req) {
        req.setAuthTokenStorage(authTokenStorage);
        req.setLogin(login);
        req.setSecret(secret);
        req.setService(getService());
        return req;
    }


}
