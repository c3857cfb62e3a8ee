package com.talnolio.api.jdi;

/** Thrown when a value's type does not match the type it is assigned to. */
public class InvalidTypeException extends Exception {
    public InvalidTypeException() {
    }

    public InvalidTypeException(String message) {
        super(message);
    }
}
