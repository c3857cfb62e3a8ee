package com.talnolio.api.jdi;

/** A field or method declared by a reference type. */
public interface TypeComponent extends Mirror {
    String name();

    String signature();

    String genericSignature();

    int modifiers();

    ReferenceType declaringType();

    boolean isStatic();

    boolean isSynthetic();
}
