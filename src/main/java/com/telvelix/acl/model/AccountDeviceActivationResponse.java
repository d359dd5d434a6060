/*
 * Immutable result of a device activation call. Jackson builds it through the annotated
 * constructor from the "success" and "timeCreated" JSON properties.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class AccountDeviceActivationResponse {
    private final boolean success;
    private final Date timeCreated;

    @JsonCreator
    public AccountDeviceActivationResponse(@JsonProperty("success") boolean success, @JsonProperty("timeCreated") Date timeCreated) {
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
