/*
 * Retrofit request interceptor that adds the app's version name to every outgoing request as the
 * appIdVersion query parameter, and sets the User-Agent header from the JVM's http.agent property.
 */
package com.telvelix.acl.common;

import retrofit.RequestInterceptor;

public class AppIdVersionRequestInterceptor implements RequestInterceptor {
    private static final String APP_ID_VERSION = "appIdVersion";
    private static final String USER_AGENT_PROPERTY = "http.agent";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private final String versionName;

    public AppIdVersionRequestInterceptor(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public void intercept(RequestFacade requestFacade) {
        requestFacade.addQueryParam(APP_ID_VERSION, this.versionName);
        // The agent string is read from System properties on each request, not captured in the
        // constructor.
        requestFacade.addHeader(USER_AGENT_HEADER, System.getProperty(USER_AGENT_PROPERTY));
    }
}
