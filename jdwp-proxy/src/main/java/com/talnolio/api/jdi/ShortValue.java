package com.talnolio.api.jdi;

/** Mirror of a short value. */
public interface ShortValue extends PrimitiveValue {
    short value();
}
