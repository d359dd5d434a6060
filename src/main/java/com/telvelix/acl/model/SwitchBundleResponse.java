package com.telvelix.acl.model;

/**
 * Result of replacing the bundle plan.
 */
public class SwitchBundleResponse {
    /**
     * Stays null when the response carries no plan, so callers must check it.
     */
    private BundlePlanInfo plan;

    public BundlePlanInfo getPlan() {
        return plan;
    }
}
