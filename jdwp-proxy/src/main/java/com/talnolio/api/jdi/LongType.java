package com.talnolio.api.jdi;

/** Mirror of the primitive type long. */
public interface LongType extends Type {
}
