// Stand-in for RoboSpice (not served): a failed request, with what made it fail as its cause.
package com.octo.android.robospice.persistence.exception;

public class SpiceException extends Exception {
    public SpiceException(Throwable cause) {
        super(cause);
    }
}
