package com.telvelix.acl.model;

/**
 * Status of a given order
 */
public enum ServiceStatus {
    /**
     * NOT_FOUND is a status value here rather than an error.
     */
    NOT_FOUND, PENDING, COMPLETE
}
