/*
 * Fetches the voicemail URL list for the auth token's account from the API service as a
 * VmListResponse; no other input is needed.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.VmListResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

/**
 * Request a list of URLs of voicemails.
 */
public class VoicemailUrlsRequest extends AuthorizedRequest<VmListResponse> {

    public VoicemailUrlsRequest() {
        super(VmListResponse.class);
    }

    @Override
    public VmListResponse loadData(String authToken) {
        return getService().getVoicemailUrls(authToken);
    }

}
