/*
 * Runs a request that needs an access token and recovers once when the token is missing or
 * rejected. loadDataFromNetwork calls the subclass's loadData with the stored token. On
 * AuthorizationRequiredException it tries refreshToken first, then authorize through the optional
 * Authorizer. It then retries loadData once with whatever token storage holds at that point.
 */
package com.telvelix.acl.requests.auth;

import com.telvelix.acl.TelveLix;
import com.telvelix.acl.common.Authorizer;
import com.telvelix.acl.exceptions.InvalidGrantException;
import com.telvelix.acl.model.GrantType;
import com.telvelix.acl.model.TokenInfo;
import com.google.common.base.Strings;

public abstract class AuthorizedRequest<RESPONSE> extends TokenBasedRequest<RESPONSE> {

    private Authorizer authorizer;

    public AuthorizedRequest(Class<RESPONSE> clazz) {
        super(clazz);
    }

    /**
     * Subclasses throw AuthorizationRequiredException to report a rejected token, which starts the
     * single refresh-or-authorize retry.
     */
    public abstract RESPONSE loadData(String token);

    @Override
    public RESPONSE loadDataFromNetwork() {
        if (getAuthTokenStorage() == null) {
            throw new RuntimeException("Auth token storage not provided");
        }
        try {
            // getToken also throws inside this try when the token is missing or empty, so that
            // case takes the same recovery path as a rejected token.
            return loadData(getToken());
        } catch (AuthorizationRequiredException ex) {
            // authorize runs only when refreshToken returns false. An exception from the retried
            // loadData is not caught here and propagates.
            if (!(refreshToken() || authorize())) {
                throw new AuthorizationRequiredException();
            }
            return loadData(getToken());
        }
    }


    private String getToken() {
        String accessToken = getAuthTokenStorage().getAccessToken();
        if (Strings.isNullOrEmpty(accessToken)) {
            throw new AuthorizationRequiredException();
        }
        return accessToken;
    }


    /**
     * Sends the stored refresh token with the Basic credentials header. The new TokenInfo gets
     * this request's prefix type before storage is updated. InvalidGrantException gives false, and
     * other exceptions propagate.
     */
    private boolean refreshToken() {
        try {
            if (!Strings.isNullOrEmpty(getAuthTokenStorage().getRefreshToken())) {
                TelveLix service = getService();
                TokenInfo newTokenInfo = service.authWithRefreshToken(getAuthHeaderValue(),
                    getAuthTokenStorage().getRefreshToken(), GrantType.refresh_token).getTokenInfo();
                newTokenInfo.setPrefixType(getPrefixType());
                getAuthTokenStorage().updateTokens(newTokenInfo);
                return true;
            }
        } catch (InvalidGrantException ex) {
            return false;
        }
        return false;
    }

    /**
     * applyProperties hands the authorizing request this request's storage, credentials and
     * service, and its loadDataFromNetwork writes the new tokens to storage. Any exception counts
     * as failure.
     */
    private boolean authorize() {
        try {
            AuthorizingRequest authRequest = authorizer == null ? null : authorizer.authorize();
            if (authRequest != null) {
                applyProperties(authRequest).loadDataFromNetwork();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void setAuthorizer(Authorizer authorizer) {
        this.authorizer = authorizer;
    }
}
