package com.talnolio.api.jdi;

/** Mirror of the primitive type double. */
public interface DoubleType extends Type {
}
