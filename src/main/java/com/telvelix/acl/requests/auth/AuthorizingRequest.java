/*
 * Base for requests that obtain tokens. loadData fetches a response that carries a TokenInfo, and
 * loadDataFromNetwork writes that TokenInfo into the AuthTokenStorage before returning the
 * response, so storage must be set first.
 */
package com.telvelix.acl.requests.auth;

import com.telvelix.acl.model.TokenInfoProvider;

public abstract class AuthorizingRequest<RESPONSE extends TokenInfoProvider> extends TokenBasedRequest<RESPONSE> {

    public AuthorizingRequest(Class<RESPONSE> clazz) {
        super(clazz);
    }

    public abstract RESPONSE loadData();

    @Override
    public RESPONSE loadDataFromNetwork() throws Exception {
        RESPONSE response = loadData();
        getAuthTokenStorage().updateTokens(response.getTokenInfo());
        return response;
    }

}
