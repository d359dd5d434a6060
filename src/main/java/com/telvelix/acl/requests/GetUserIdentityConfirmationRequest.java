/*
 * Fetches the user's identity confirmation response from the service with the caller's auth
 * header. The request has no parameters, so every instance makes the same call.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.UserIdentityConfirmationResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class GetUserIdentityConfirmationRequest extends AuthorizedRequest<UserIdentityConfirmationResponse> {

    public GetUserIdentityConfirmationRequest() {
        super(UserIdentityConfirmationResponse.class);
    }

    @Override
    public UserIdentityConfirmationResponse loadData(String authHeader) {
        return getService().getUserIdentityConfirmation(authHeader);
    }
}
