/*
 * Mutable preference holder whose usePV flag is true until it is set otherwise.
 */
package com.telvelix.acl.model;

public class IncomingCallPrefResponse {
    boolean usePV = true;

    public boolean isUsePV() {
        return usePV;
    }

    public void setUsePV(boolean usePV) {
        this.usePV = usePV;
    }
}
