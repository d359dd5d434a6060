package com.telvelix.acl.model;

/**
 * Result of replacing the bundle plan.
 */
public class SwitchBundleResponse {
}
