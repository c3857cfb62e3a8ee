package com.talnolio.api.jdi;

/** Thrown when the target VM reports an unexpected error. */
public class InternalException extends RuntimeException {
    private int errorCode;

    public InternalException() {
    }

    public InternalException(String message) {
        super(message);
    }

    public InternalException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
