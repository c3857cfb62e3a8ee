package com.talnolio.api.jdi;

/** Mirror of a long value. */
public interface LongValue extends PrimitiveValue {
    long value();
}
