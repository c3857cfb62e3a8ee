package com.talnolio.api.jdi;

/** Thrown when the connection to the target VM is lost. */
public class VMDisconnectedException extends RuntimeException {
    public VMDisconnectedException() {
    }

    public VMDisconnectedException(String message) {
        super(message);
    }
}
