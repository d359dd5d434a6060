/*
 * Fetches the list of bundle plans on offer by passing the auth header to the service.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.BundlePlanInfo;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

import java.util.List;

public class AvailableBundleInfoRequest extends AuthorizedRequest<List<BundlePlanInfo>> {

    public AvailableBundleInfoRequest() {
        // Java has no class literal for List<BundlePlanInfo>, so the raw List.class is cast
        // through Class to fit the generic super constructor.
        super((Class<List<BundlePlanInfo>>) (Class) List.class);
    }

    @Override
    public List<BundlePlanInfo> loadData(String authHeader) {
        return getService().getAvailableBundlePlans(authHeader);
    }
}
