package com.talnolio.api.jdi;

/** Mirror of a java.lang.String instance. */
public interface StringReference extends ObjectReference {
    String value();
}
