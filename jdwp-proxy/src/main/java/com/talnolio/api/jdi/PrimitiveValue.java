package com.talnolio.api.jdi;

/** Mirror of a primitive value, convertible to any primitive Java type. */
public interface PrimitiveValue extends Value {
    boolean booleanValue();

    byte byteValue();

    char charValue();

    short shortValue();

    int intValue();

    long longValue();

    float floatValue();

    double doubleValue();
}
