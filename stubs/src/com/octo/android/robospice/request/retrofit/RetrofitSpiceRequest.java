// Stand-in for RoboSpice (not served): a request that calls a Retrofit service its SpiceService hands it.
package com.octo.android.robospice.request.retrofit;

import com.octo.android.robospice.request.SpiceRequest;

public abstract class RetrofitSpiceRequest<RESULT, SERVICE> extends SpiceRequest<RESULT> {
    private SERVICE service;

    /**
     * retrofitInterface is ignored, unlike RoboSpice.
     */
    public RetrofitSpiceRequest(Class<RESULT> resultType, Class<SERVICE> retrofitInterface) {
        super(resultType);
    }

    public SERVICE getService() {
        return service;
    }

    public void setService(SERVICE service) {
        this.service = service;
    }
}
