package com.talnolio.api.jdi;

/** Mirror of a boolean value. */
public interface BooleanValue extends PrimitiveValue {
    boolean value();
}
