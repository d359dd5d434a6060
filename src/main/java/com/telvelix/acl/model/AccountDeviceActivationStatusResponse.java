/*
 * Holds the PENDING, COMPLETE or FAILED state of a device activation; status stays null when the
 * object is built with the no-argument constructor.
 */
package com.telvelix.acl.model;

public class AccountDeviceActivationStatusResponse {
    public enum Status {
        PENDING,
        COMPLETE,
        FAILED
    }

    private Status status;

    public AccountDeviceActivationStatusResponse() {
    }

    public AccountDeviceActivationStatusResponse(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return this.status;
    }
}
