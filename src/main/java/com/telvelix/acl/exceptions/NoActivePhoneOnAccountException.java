/*
 * Exception that TelveLixExceptionProvider returns for the "no_active_phone_on_account" error code
 * on a non-402 response. toString prints the class name with the code and description.
 */
package com.telvelix.acl.exceptions;

import com.telvelix.acl.TelveLixException;

public class NoActivePhoneOnAccountException extends TelveLixException {
    public NoActivePhoneOnAccountException(Throwable cause, String error, String description) {
        super(cause, error, description);
    }

    @Override
    public String toString() {
        return "NoActivePhoneOnAccountException{" +
                "error='" + getError() + '\'' +
                ", description='" + getDescription() + '\'' +
                '}';
    }
}
