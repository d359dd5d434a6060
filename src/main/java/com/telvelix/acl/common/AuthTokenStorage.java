/*
 * Contract for keeping an access and refresh token pair, which updateTokens replaces and
 * clearTokens removes.
 */
package com.telvelix.acl.common;

import com.telvelix.acl.model.TokenInfo;

public interface AuthTokenStorage {
    String getAccessToken();

    String getRefreshToken();

    void updateTokens(TokenInfo tokenInfo);

    void clearTokens();
}
