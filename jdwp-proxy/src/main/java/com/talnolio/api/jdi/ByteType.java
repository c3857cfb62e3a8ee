package com.talnolio.api.jdi;

/** Mirror of the primitive type byte. */
public interface ByteType extends Type {
}
