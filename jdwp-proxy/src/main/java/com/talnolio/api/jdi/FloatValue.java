package com.talnolio.api.jdi;

/** Mirror of a float value. */
public interface FloatValue extends PrimitiveValue {
    float value();
}
