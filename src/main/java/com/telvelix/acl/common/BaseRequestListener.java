/*
 * Base RoboSpice listener that leaves success handling to subclasses. Failures go through an
 * ordered chain of ExceptionHandler objects, and any failure that no handler claims is logged
 * under the "ACL" tag.
 */
package com.telvelix.acl.common;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Collections;
import java.util.List;

public abstract class BaseRequestListener<RESULT> implements RequestListener<RESULT> {
    private final Context context;
    /**
     * Starts empty, so until handlers are set every failure falls through to the log.
     */
    private List<ExceptionHandler> exceptionHandlers = Collections.emptyList();

    protected BaseRequestListener(Context context) {
        this.context = context;
    }

    public void setExceptionHandlers(List<ExceptionHandler> exceptionHandlers) {
        this.exceptionHandlers = exceptionHandlers;
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        for(ExceptionHandler exceptionHandler: exceptionHandlers) {
            // The first handler that returns true wins, and later handlers never see the
            // exception. The unwrapped cause is passed alongside so handlers can test the
            // underlying error type.
            if (exceptionHandler.handle(context, e, e.getCause())) {
                return;
            }
        }

        Log.e("ACL", "Unhandled exception", e);
    }
}
