package com.talnolio.api.jdi;

/** Thrown when an operation needs a thread in another state, usually suspended. */
public class IncompatibleThreadStateException extends Exception {
    public IncompatibleThreadStateException() {
    }

    public IncompatibleThreadStateException(String message) {
        super(message);
    }
}
