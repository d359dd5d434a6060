// Stand-in for RoboSpice (not served): a count of retries left and a fixed delay between them.
package com.octo.android.robospice.retry;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class DefaultRetryPolicy {
    private int retryCount = 3;

    public int getRetryCount() {
        return retryCount;
    }

    public void retry(SpiceException e) {
        retryCount--;
    }

    /**
     * RoboSpice's default is 2500 ms.
     */
    public long getDelayBeforeRetry() {
        return 500;
    }
}
