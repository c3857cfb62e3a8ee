package com.talnolio.api.jdi;

/** Mirror of the primitive type float. */
public interface FloatType extends Type {
}
