package com.talnolio.api.jdi;

/** Thrown when a method invoked in the target VM throws; carries the thrown object. */
public class InvocationException extends Exception {
    private ObjectReference exception;

    public InvocationException() {
    }

    public InvocationException(String message) {
        super(message);
    }

    public InvocationException(ObjectReference exception) {
        super("Exception occurred in target VM");
        this.exception = exception;
    }

    public ObjectReference exception() {
        return exception;
    }
}
