package com.talnolio.api.jdi;

/** Mirror of the primitive type char. */
public interface CharType extends Type {
}
