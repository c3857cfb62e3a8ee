package com.talnolio.api.jdi;

/** Mirror of a double value. */
public interface DoubleValue extends PrimitiveValue {
    double value();
}
