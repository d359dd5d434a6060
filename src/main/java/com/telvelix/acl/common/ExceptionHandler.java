/*
 * Handler in BaseRequestListener's failure chain; returning true marks the exception as handled
 * and stops the chain.
 */
package com.telvelix.acl.common;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

public interface ExceptionHandler {
    boolean handle(Context context, SpiceException e, Throwable cause);
}
