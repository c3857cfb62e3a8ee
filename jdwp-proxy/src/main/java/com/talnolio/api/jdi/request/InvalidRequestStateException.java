package com.talnolio.api.jdi.request;

/** Thrown when an event request is used in a state that forbids the operation. */
public class InvalidRequestStateException extends RuntimeException {
    public InvalidRequestStateException() {
    }

    public InvalidRequestStateException(String message) {
        super(message);
    }
}
