/*
 * Carries phone numbers for invites; the list passed in is kept and returned as is, not copied.
 */
package com.telvelix.acl.model;

import java.util.List;

/**
 * Friends to invite.
 */
public class Contacts {
    private List<String> phoneNumbers;

    public Contacts(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }
}
