/*
 * Asks the service for the account balance, returned as a list of Plan objects, using the supplied
 * auth header.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.Plan;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

import java.util.List;

public class BalanceRequest extends AuthorizedRequest<List<Plan>> {

    public BalanceRequest() {
        // The raw double cast is used because Java has no generic class literal.
        super((Class<List<Plan>>) (Class) List.class);
    }

    @Override
    public List<Plan> loadData(String authHeader) {
        return getService().balance(authHeader);
    }
}
