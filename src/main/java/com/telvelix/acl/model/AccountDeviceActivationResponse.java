package com.telvelix.acl.model;

import java.util.Date;

/**
 * Result of a device activation request.
 */
public class AccountDeviceActivationResponse {
    private final boolean success;
    private final Date timeCreated;

    public AccountDeviceActivationResponse(boolean success, Date timeCreated) {
        this.success = success;
        this.timeCreated = timeCreated;
    }

    public boolean isSuccess() {
        return success;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }
}
