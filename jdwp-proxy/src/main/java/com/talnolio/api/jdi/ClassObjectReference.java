package com.talnolio.api.jdi;

/** Mirror of a java.lang.Class instance. */
public interface ClassObjectReference extends ObjectReference {
    ReferenceType reflectedType();
}
