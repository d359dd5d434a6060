/*
 * Wrapper that exposes a list of Call entries through getCalls.
 */
package com.telvelix.acl.model;

import java.util.List;

public class ListCallsResponse {
    private List<Call> calls;

    public List<Call> getCalls() {
        return this.calls;
    }
}
