/*
 * Authorized request with no parameters: loadData passes only the access token to the service's
 * reactivateDormantDevice and returns its AccountDeviceActivationResponse.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.AccountDeviceActivationResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class ReactivateDormantDeviceRequest extends AuthorizedRequest<AccountDeviceActivationResponse> {

    public ReactivateDormantDeviceRequest() {
        super(AccountDeviceActivationResponse.class);
    }

    @Override
    public AccountDeviceActivationResponse loadData(String accessToken) {
        return getService().reactivateDormantDevice(accessToken);
    }
}
