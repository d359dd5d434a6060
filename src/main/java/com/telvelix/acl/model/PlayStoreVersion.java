/*
 * App store version record holding a version string, a feature list and an update type, which
 * reads as NONE when absent.
 */
package com.telvelix.acl.model;

import com.google.common.base.MoreObjects;

import java.util.List;

public class PlayStoreVersion {

    private String version;
    private List<String> features;
    private UpdateType updateType;

    public String getVersion() {
        return version;
    }

    public List<String> getFeatures() {
        return features;
    }

    public UpdateType getUpdateType() {
        // A null update type falls back to NONE.
        return MoreObjects.firstNonNull(updateType, UpdateType.NONE);
    }
}
