package com.talnolio.api.jdi;

/** Mirror of a char value. */
public interface CharValue extends PrimitiveValue {
    char value();
}
