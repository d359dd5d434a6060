/*
 * Reads the account's blocked-calls list from the service using the supplied auth header,
 * returning the same response type as the delete request.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.BlockedNumberResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class GetBlockedNumbersListRequest extends AuthorizedRequest<BlockedNumberResponse> {

    /**
     * The Context is accepted but not stored.
     */
    public GetBlockedNumbersListRequest(Context cxt) {
        super(BlockedNumberResponse.class);
    }

    @Override
    public BlockedNumberResponse loadData(String authHeader) {
        return getService().getCallBlockedList(authHeader);
    }
}
