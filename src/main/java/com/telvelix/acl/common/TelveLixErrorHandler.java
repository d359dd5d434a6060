/*
 * Retrofit error handler that turns a 401 response into AuthorizationRequiredException. An HTTP
 * error with a parseable TelveLixError body becomes a typed exception from
 * TelveLixExceptionProvider. Anything else comes back as the original RetrofitError.
 */
package com.telvelix.acl.common;

import com.telvelix.acl.model.TelveLixError;
import com.telvelix.acl.requests.auth.AuthorizationRequiredException;

import java.net.HttpURLConnection;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class TelveLixErrorHandler implements ErrorHandler {
    private TelveLixExceptionProvider telveLixExceptionProvider = new TelveLixExceptionProvider();

    @Override
    public Throwable handleError(RetrofitError e) {
        try {
            // The 401 check runs first, so an unauthorized response is never parsed for a body.
            if (isAuthorizationError(e)) {
                return new AuthorizationRequiredException();
            } else if (e.getKind() == RetrofitError.Kind.HTTP) {
                // getBodyAs can throw a RuntimeException when the body cannot be converted; the
                // catch then falls back to returning the original error.
                TelveLixError error = (TelveLixError) e.getBodyAs(TelveLixError.class);
                if (error != null) {
                    return telveLixExceptionProvider.get(e, error);
                }
            }
        } catch (RuntimeException ex) {
            // if there are any unforeseen exceptions, then defer back to base exception.
        }

        return e;
    }

    private boolean isAuthorizationError(RetrofitError e) {
        return e.getResponse() != null && e.getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED;
    }
}
