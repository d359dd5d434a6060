/*
 * Mutable wrapper around a list of blocked numbers, with a no-argument constructor and a setter
 * alongside the constructor that takes a list. The list is stored as given.
 */
package com.telvelix.acl.model;

import java.util.List;

public class BlockedNumberResponse {
    List<String> blockedNumbers;

    public BlockedNumberResponse() {}

    public BlockedNumberResponse(List<String> blockedNumbers) {
        this.blockedNumbers = blockedNumbers;
    }

    public List<String> getBlockedNumbers() {
        return blockedNumbers;
    }

    public void setBlockedNumbers(List<String> blockedNumbers) {
        this.blockedNumbers = blockedNumbers;
    }
}
