package com.telvelix.acl.model;

/**
 * A bundle plan, current or offered.
 */
public class BundlePlanInfo {
}
