package com.talnolio.api.jdi;

/** Mirror of the primitive type boolean. */
public interface BooleanType extends Type {
}
