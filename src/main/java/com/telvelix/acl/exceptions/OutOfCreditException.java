/*
 * Exception that TelveLixExceptionProvider returns for every HTTP 402 response, whatever the error
 * code. toString prints the class name with the code and description.
 */
package com.telvelix.acl.exceptions;

import com.telvelix.acl.TelveLixException;

public class OutOfCreditException extends TelveLixException {
    public OutOfCreditException(Throwable cause, String error, String description) {
        super(cause, error, description);
    }

    @Override
    public String toString() {
        return "OutOfCreditException{" +
                "error='" + getError() + '\'' +
                ", description='" + getDescription() + '\'' +
                '}';
    }
}
