package com.talnolio.api.jdi;

/** Mirror of an int value. */
public interface IntegerValue extends PrimitiveValue {
    int value();
}
