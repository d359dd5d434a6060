package com.telvelix.acl.common;

import com.telvelix.acl.TelveLixException;
import com.telvelix.acl.exceptions.InvalidGrantException;
import com.telvelix.acl.exceptions.NoActivePhoneOnAccountException;
import com.telvelix.acl.exceptions.OutOfCreditException;
import com.telvelix.acl.model.TelveLixError;

import retrofit.RetrofitError;

// Creates exceptions of various types based on what the triggering error is.
public class TelveLixExceptionProvider {
    private static final int PAYMENT_REQUIRED = 402;

    /**
     * Expects an HTTP error with a response, which TelveLixErrorHandler only passes after an
     * HTTP-kind check.
     */
    public TelveLixException get(RetrofitError e, TelveLixError telveLixError) {
        // Status 402 wins over the error code, so a 402 with "invalid_grant" still yields
        // OutOfCreditException.
        if (e.getResponse().getStatus() == PAYMENT_REQUIRED) {
            return new OutOfCreditException(e, telveLixError.getError(), telveLixError.getDescription());
        }

        // Switching on a null error code throws NullPointerException; TelveLixErrorHandler
        // catches it and returns the original error.
        switch (telveLixError.getError()) {
            case "invalid_grant":
                return new InvalidGrantException(e, telveLixError.getError(), telveLixError.getDescription());
            case "no_active_phone_on_account":
                return new NoActivePhoneOnAccountException(e, telveLixError.getError(), telveLixError.getDescription());
            default:
                return new TelveLixException(e, telveLixError.getError(), telveLixError.getDescription());
        }
    }
}
