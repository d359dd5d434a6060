/*
 * Reads the bundle plan currently on the account from the service, authorised by the header that
 * loadData receives.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.BundlePlanInfo;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class CurrentBundleInfoRequest extends AuthorizedRequest<BundlePlanInfo> {

    public CurrentBundleInfoRequest() {
        super(BundlePlanInfo.class);
    }

    @Override
    public BundlePlanInfo loadData(String authHeader) {
        return getService().getCurrentBundlePlan(authHeader);
    }
}
