package com.talnolio.api.jdi;

/** Mirror of an array type in the target VM. */
public interface ArrayType extends ReferenceType {
    Type componentType() throws ClassNotLoadedException;

    ArrayReference newInstance(int length);
}
