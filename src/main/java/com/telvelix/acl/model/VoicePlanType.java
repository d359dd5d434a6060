/*
 * Whether a voice plan is the main plan or a global one.
 */
package com.telvelix.acl.model;

public enum VoicePlanType {
    MAIN, GLOBAL
}
