/*
 * Removes numbers from the account's blocked-calls list by handing one string to the service's
 * delete call, and returns the service's BlockedNumberResponse. That string is the request's whole
 * identity for equals, hashCode and toString.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.BlockedNumberResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class DeleteFromBlockedNumbersListRequest extends AuthorizedRequest<BlockedNumberResponse> {

    /**
     * Kept as one string, exactly as the caller gave it; nothing here splits or validates it.
     */
    private final String phoneNumbersToRemove;

    /**
     * Only the numbers string is kept; the Context argument is not stored.
     */
    public DeleteFromBlockedNumbersListRequest(Context cxt, String numsToDelete) {
        super(BlockedNumberResponse.class);
        this.phoneNumbersToRemove = numsToDelete;
    }

    @Override
    public BlockedNumberResponse loadData(String authHeader) {
        return getService().deleteFromCallBlockedList(authHeader, phoneNumbersToRemove);
    }

    public String getPhoneNumbersToRemove(){
        return phoneNumbersToRemove;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeleteFromBlockedNumbersListRequest that = (DeleteFromBlockedNumbersListRequest) o;
        return Objects.equal(this.phoneNumbersToRemove, that.phoneNumbersToRemove);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phoneNumbersToRemove);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("phoneNumbersToRemove", phoneNumbersToRemove)
                .toString();
    }
}
