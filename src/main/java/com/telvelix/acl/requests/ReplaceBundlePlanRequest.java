/*
 * Passes the access token and sku to the service's replaceBundlePlan and returns its
 * SwitchBundleResponse; sku is stored without any check.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.SwitchBundleResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class ReplaceBundlePlanRequest extends AuthorizedRequest<SwitchBundleResponse> {

    private String sku;

    public ReplaceBundlePlanRequest(String sku) {
        super(SwitchBundleResponse.class);
        this.sku = sku;
    }

    @Override
    public SwitchBundleResponse loadData(String accessToken) {
        return getService().replaceBundlePlan(accessToken, sku);
    }
}
