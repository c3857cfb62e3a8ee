package com.talnolio.api.jdi;

/** Thrown when a stack frame is used after its thread has resumed. */
public class InvalidStackFrameException extends RuntimeException {
    public InvalidStackFrameException() {
    }

    public InvalidStackFrameException(String message) {
        super(message);
    }
}
