package com.talnolio.api.jdi;

/** Thrown when a type needed by an operation has not been loaded yet. */
public class ClassNotLoadedException extends Exception {
    public ClassNotLoadedException() {
    }

    public ClassNotLoadedException(String message) {
        super(message);
    }
}
