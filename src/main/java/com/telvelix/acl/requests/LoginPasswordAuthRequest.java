package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.GrantType;
import com.telvelix.acl.model.OAuthToken;
import com.telvelix.acl.requests.auth.AuthorizingRequest;

/**
 * Gets an OAuth token for a user name and password using the password grant. The context is not
 * used.
 */
public class LoginPasswordAuthRequest extends AuthorizingRequest<OAuthToken> {

    private final String username;
    private final String password;

    public LoginPasswordAuthRequest(Context cxt, String username, String password) {
        super(OAuthToken.class);
        this.username = username;
        this.password = password;
    }

    @Override
    public OAuthToken loadData() {
        // The stored credentials go out with the password grant. The token answered yields the
        // access token, refresh token and lifetime through getTokenInfo.
        return getService().authWithUsernameAndPassword(getAuthHeaderValue(), username, password, GrantType.password);
    }
}
