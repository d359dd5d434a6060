/*
 * Read-only holder of a name and a description, both read through getters.
 */
package com.telvelix.acl.model;

public class EmailVerificationResponse {
    private String description;
    private String name;

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }
}
