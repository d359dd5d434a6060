/*
 * Reads the account's incoming call preference from the service with the auth header passed to
 * loadData; the request carries no fields of its own.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.IncomingCallPrefResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class GetIncomingCallPrefRequest extends AuthorizedRequest<IncomingCallPrefResponse> {

    public GetIncomingCallPrefRequest() {
        super(IncomingCallPrefResponse.class);
    }

    @Override
    public IncomingCallPrefResponse loadData(String authHeader) {
        return getService().getIncomingCallPref(authHeader);
    }
}
