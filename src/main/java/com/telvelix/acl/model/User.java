/*
 * Holds a user's email and first and last name; nothing here assigns them, so each stays null
 * until set reflectively.
 */
package com.telvelix.acl.model;

/**
 * The account's user.
 */
public class User {
    private String email;
    private String firstName;
    private String lastName;

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
