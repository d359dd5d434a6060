/*
 * Success flag plus a text, both read from JSON; getDescription returns the value of the "flag"
 * property.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PlainJsonStatus {
    @JsonProperty("success")
    private boolean isSuccess;
    @JsonProperty("flag")
    private String description;

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getDescription() {
        return description;
    }
}
