/*
 * Logs out locally without any network call by overwriting the stored tokens with a TokenInfo
 * built from nulls and zero. It throws when no token storage was set.
 */
package com.telvelix.acl.requests.auth;

import com.telvelix.acl.model.TokenInfo;

public class LogOutRequest extends TokenBasedRequest<Void> {

    public LogOutRequest() {
        super(Void.class);
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        if (getAuthTokenStorage() == null) {
            throw new RuntimeException("Auth token storage not provided");
        }
        getAuthTokenStorage().updateTokens(new TokenInfo(null, null, 0, null));
        return null;
    }

}
