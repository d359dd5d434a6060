/*
 * Deletes a voicemail identified by URL through the service and returns the raw Retrofit Response,
 * so callers can read its status and body themselves.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;

import retrofit.client.Response;

public class DeleteVoiceMailByUrlRequest extends AuthorizedRequest<Response>{

        /**
         * Set only in the constructor. With no equals or hashCode override, two requests for the
         * same URL compare by identity.
         */
        private String myUrl;

        public DeleteVoiceMailByUrlRequest(String url) {
            super(Response.class);
            myUrl = url;
        }

        @Override
        public Response loadData(String authHeader) {
            return getService().deleteVoiceMailByUrl(authHeader, myUrl);
        }
}
