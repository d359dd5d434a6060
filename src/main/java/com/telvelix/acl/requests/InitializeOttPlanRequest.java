/*
 * Authorized request that passes the access token to the service's initializeOttPlan and returns
 * the result, typed as Product.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.Product;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class InitializeOttPlanRequest extends AuthorizedRequest<Product> {

    public InitializeOttPlanRequest() {
        super(Product.class);
    }

    @Override
    public Product loadData(String accessToken) {
        return getService().initializeOttPlan(accessToken);
    }
}
