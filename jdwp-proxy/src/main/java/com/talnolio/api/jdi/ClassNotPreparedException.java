package com.talnolio.api.jdi;

/** Thrown when an operation needs a class that is not yet prepared. */
public class ClassNotPreparedException extends RuntimeException {
    public ClassNotPreparedException() {
    }

    public ClassNotPreparedException(String message) {
        super(message);
    }
}
