/*
 * Authorized request whose loadData passes the access token to the service's getPlayStoreVersion
 * and returns the resulting PlayStoreVersion unchanged.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.PlayStoreVersion;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class PlayStoreVersionRequest extends AuthorizedRequest<PlayStoreVersion> {

    public PlayStoreVersionRequest() {
        super(PlayStoreVersion.class);
    }

    @Override
    public PlayStoreVersion loadData(String accessToken) {
        return getService().getPlayStoreVersion(accessToken);
    }
}
