/*
 * Three identity type constants; the trailing comma after PASSPORT is legal Java.
 */
package com.telvelix.acl.model;

public enum IdentityType {
    DNI,
    NIE,
    PASSPORT,
}
