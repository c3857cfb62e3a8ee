package com.talnolio.api.jdi;

/** Thrown when debug information (lines, source, variables) is not available. */
public class AbsentInformationException extends Exception {
    public AbsentInformationException() {
    }

    public AbsentInformationException(String message) {
        super(message);
    }
}
