/*
 * The constants are lowercase, so name() gives strings such as "refresh_token" exactly.
 */
package com.telvelix.acl.model;

public enum GrantType {
    password,
    device_meid,
    device_meid_only,
    refresh_token
}
