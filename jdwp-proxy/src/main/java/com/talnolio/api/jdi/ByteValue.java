package com.talnolio.api.jdi;

/** Mirror of a byte value. */
public interface ByteValue extends PrimitiveValue {
    byte value();
}
