package com.talnolio.api.jdi;

/** Mirror of the primitive type int. */
public interface IntegerType extends Type {
}
