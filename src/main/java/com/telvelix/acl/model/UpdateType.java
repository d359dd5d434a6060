/*
 * App update urgency. PlayStoreVersion reports NONE when no value is given.
 */
package com.telvelix.acl.model;

public enum UpdateType {
    NONE,
    FORCE,
    SUGGEST
}
