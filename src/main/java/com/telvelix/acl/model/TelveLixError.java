/*
 * Error body parsed from failed responses; TelveLixExceptionProvider picks the exception type from
 * error, and description comes from "error_description".
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TelveLixError {
    private String error;
    @JsonProperty("error_description")
    private String description;

    public String getError() {
        return this.error;
    }

    public String getDescription() {
        return this.description;
    }
}
