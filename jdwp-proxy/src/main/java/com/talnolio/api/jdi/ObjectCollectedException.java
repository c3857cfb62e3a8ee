package com.talnolio.api.jdi;

/** Thrown when the mirrored object has been garbage collected. */
public class ObjectCollectedException extends RuntimeException {
    public ObjectCollectedException() {
    }

    public ObjectCollectedException(String message) {
        super(message);
    }
}
