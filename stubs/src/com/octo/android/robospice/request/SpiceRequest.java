// Stand-in for RoboSpice (not served): a request that a SpiceManager runs.
package com.octo.android.robospice.request;

import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.util.concurrent.Future;

public abstract class SpiceRequest<RESULT> {
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    private volatile boolean cancelled;
    private Future<?> future;

    /**
     * The result type is dropped in this stub, unlike RoboSpice's SpiceRequest, which keeps it.
     */
    public SpiceRequest(Class<RESULT> resultType) {
    }

    public abstract RESULT loadDataFromNetwork() throws Exception;

    public DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(true);
        }
    }
}
