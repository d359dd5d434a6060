/*
 * Fetches the User record for the auth token's account from the API service; the request holds no
 * other state.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.User;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

/**
 * Request user info.
 */
public class UserInfoRequest extends AuthorizedRequest<User> {

    public UserInfoRequest() {
        super(User.class);
    }

    @Override
    public User loadData(String authToken) {
        return getService().getUserInfo(authToken);
    }

}
