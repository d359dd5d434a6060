/*
 * Exception that TelveLixExceptionProvider returns for the "invalid_grant" error code on a non-402
 * response. toString prints the code and description, e.g.
 * InvalidGrantException{error='invalid_grant', description='...'}.
 */
package com.telvelix.acl.exceptions;

import com.telvelix.acl.TelveLixException;

public class InvalidGrantException extends TelveLixException {
    public InvalidGrantException(Throwable cause, String error, String description) {
        super(cause, error, description);
    }

    @Override
    public String toString() {
        return "InvalidGrantException{" +
                "error='" + getError() + '\'' +
                ", description='" + getDescription() + '\'' +
                '}';
    }
}
