/*
 * RoboSpice retry policy that keeps the default retries only while failures are Retrofit network
 * errors; any other failure drops the retry count to zero.
 */
package com.telvelix.acl.common;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import retrofit.RetrofitError;

public class RetryOnlyOnNetworkErrorsPolicy extends DefaultRetryPolicy {
    private boolean dontRetry = false;

    @Override
    public int getRetryCount() {
        if (dontRetry) {
            return 0;
        }

        return super.getRetryCount();
    }

    @Override
    public void retry(SpiceException e) {
        if ((!(e.getCause() instanceof RetrofitError)) || ((RetrofitError) e.getCause()).getKind() != RetrofitError.Kind.NETWORK) {
            // The flag is never reset, so one non-network failure ends retries for the rest of
            // this policy instance's life.
            dontRetry = true;
        }

        super.retry(e);
    }
}
