/*
 * Mutable holder of a map from string keys to SimInfo entries, exposed as result.
 */
package com.telvelix.acl.model;

import java.util.Map;

public class PhoneSimIdentification {
    private Map<String, SimInfo> result;

    public Map<String, SimInfo> getResult() {
        return result;
    }

    public void setResult(Map<String, SimInfo> result) {
        this.result = result;
    }
}
