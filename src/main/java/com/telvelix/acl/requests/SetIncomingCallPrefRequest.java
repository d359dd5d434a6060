/*
 * Sends the user's incoming call preference to the API service as a single boolean and returns
 * nothing. The flag is fixed at construction, and equality, hashing and the string form all rest
 * on that one flag.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Sets the incoming call preference.
 */
public class SetIncomingCallPrefRequest extends AuthorizedRequest<Void> {

    private final boolean usePV;

    /**
     * Void.class goes to the superclass because the call yields no body, and loadData always
     * returns null.
     */
    public SetIncomingCallPrefRequest(boolean usePV) {
        super(Void.class);
        this.usePV = usePV;
    }

    @Override
    public Void loadData(String authToken) {
        getService().setIncomingCallPreference(authToken, usePV);
        return null;
    }

    public boolean isUsePV() {
        return usePV;
    }

    @Override
    public boolean equals(Object o) {
        // Two requests are equal exactly when their flags match, so only two distinct requests
        // exist.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SetIncomingCallPrefRequest request = (SetIncomingCallPrefRequest) o;
        return Objects.equal(usePV, request.usePV);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(usePV);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("usePV", usePV)
                .toString();
    }
}
