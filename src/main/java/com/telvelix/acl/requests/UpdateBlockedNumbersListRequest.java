/*
 * Sends a string of phone numbers to the API service's call-blocked list update and returns its
 * BlockedNumberResponse. The string is passed through unchanged, and equality, hashing and the
 * string form depend only on it.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.BlockedNumberResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Update the blocked numbers list.
 */
public class UpdateBlockedNumbersListRequest extends AuthorizedRequest<BlockedNumberResponse> {

    private final String phoneNumbersToAdd;

    public UpdateBlockedNumbersListRequest(Context context, String phoneNumbersToAdd) {
        super(BlockedNumberResponse.class);
        this.phoneNumbersToAdd = phoneNumbersToAdd;
    }

    @Override
    public BlockedNumberResponse loadData(String authToken) {
        // The string goes to updateCallBlockedList exactly as given, so any separator or number
        // format is the caller's to choose.
        return getService().updateCallBlockedList(authToken, phoneNumbersToAdd);
    }

    public String getPhoneNumbersToAdd() {
        return phoneNumbersToAdd;
    }

    @Override
    public boolean equals(Object o) {
        // Requests with the same number string are equal, and two requests holding null are equal
        // too.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateBlockedNumbersListRequest request = (UpdateBlockedNumbersListRequest) o;
        return Objects.equal(phoneNumbersToAdd, request.phoneNumbersToAdd);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phoneNumbersToAdd);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("phoneNumbersToAdd", phoneNumbersToAdd)
                .toString();
    }
}
