// Stand-in for RoboSpice (not served): runs requests off the main thread and delivers on the main looper.
package com.octo.android.robospice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpiceManager {
    private final Class<? extends SpiceService> serviceClass;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private SpiceService service;
    private volatile boolean started;

    public SpiceManager(Class<? extends SpiceService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public synchronized void start(Context context) {
        try {
            // This stub builds the service by reflection and runs it inside the app's process,
            // unlike RoboSpice, which starts and binds an Android service.
            service = serviceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.attach(context);
        executor = Executors.newCachedThreadPool();
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /** Stops delivering: requests still running finish, and their listeners hear nothing. */
    public synchronized void shouldStop() {
        started = false;
        if (executor != null) {
            executor.shutdown();
        }
    }

    public <T> void execute(final SpiceRequest<T> request, final RequestListener<T> listener) {
        if (!started) {
            throw new IllegalStateException("SpiceManager is not started");
        }
        service.prepareRequest(request);
        request.setFuture(executor.submit(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        deliver(request, listener, request.loadDataFromNetwork(), null);
                        return;
                    } catch (Exception e) {
                        SpiceException failure = e instanceof SpiceException ? (SpiceException) e : new SpiceException(e);
                        DefaultRetryPolicy policy = request.getRetryPolicy();
                        if (policy != null) {
                            policy.retry(failure);
                        }
                        if (request.isCancelled() || policy == null || policy.getRetryCount() <= 0) {
                            deliver(request, listener, null, failure);
                            return;
                        }
                        try {
                            Thread.sleep(policy.getDelayBeforeRetry());
                        } catch (InterruptedException ie) {
                            deliver(request, listener, null, failure);
                            return;
                        }
                    }
                }
            }
        }));
    }

    public void cancel(SpiceRequest<?> request) {
        if (request != null) {
            request.cancel();
        }
    }

    private <T> void deliver(final SpiceRequest<T> request, final RequestListener<T> listener, final T result, final SpiceException failure) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || request.isCancelled() || listener == null) {
                    return;
                }
                if (failure == null) {
                    listener.onRequestSuccess(result);
                } else {
                    listener.onRequestFailure(failure);
                }
            }
        });
    }
}
