/*
 * Fetches the account's set of entitlements using the caller's auth header.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.TelveLix;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

import java.util.Set;

public class EntitlementRequest extends AuthorizedRequest<Set<Entitlement>>{


    public EntitlementRequest() {
        super((Class<Set<Entitlement>>) (Class) Set.class);
    }

    @Override
    public Set<Entitlement> loadData(String authHeader) {
        // The cast assumes the service object is a TelveLix; any other type throws
        // ClassCastException here.
        return ((TelveLix) getService()).getEntitlements(authHeader);
    }
}
