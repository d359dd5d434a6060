/*
 * Phone number with a status; getStatus reads a missing status as ACTIVE, so it never returns
 * null.
 */
package com.telvelix.acl.model;

import com.google.common.base.MoreObjects;

public class Phone {
    public enum PhoneStatus {
        ACTIVE,
        CANCELLED
    }

    private String phoneNumber;
    private PhoneStatus status;

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public PhoneStatus getStatus() {
        return MoreObjects.firstNonNull(status, PhoneStatus.ACTIVE);
    }
}
