/*
 * Base RoboSpice request bound to the TelveLix Retrofit service. The constructor installs
 * RetryOnlyOnNetworkErrorsPolicy, so every subclass starts with that retry policy.
 */
package com.telvelix.acl.requests.auth;

import com.telvelix.acl.TelveLix;
import com.telvelix.acl.common.RetryOnlyOnNetworkErrorsPolicy;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public abstract class TelveLixRequest<RESPONSE> extends RetrofitSpiceRequest<RESPONSE, TelveLix> {

    public TelveLixRequest(Class<RESPONSE> clazz) {
        super(clazz, TelveLix.class);
        setRetryPolicy(new RetryOnlyOnNetworkErrorsPolicy());
    }
}
