/*
 * Fetches the landing page from the service; it extends TelveLixRequest rather than
 * AuthorizedRequest, so its network call takes no access token.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.LandingPage;
import com.telvelix.acl.requests.auth.TelveLixRequest;

public class LandingPageRequest extends TelveLixRequest<LandingPage> {

    public LandingPageRequest() {
        super(LandingPage.class);
    }

    @Override
    public LandingPage loadDataFromNetwork() throws Exception {
        return getService().getLandingPage();
    }
}
