package com.talnolio.api.jdi;

/** Mirror of a field. */
public interface Field extends TypeComponent {
    Type type() throws ClassNotLoadedException;
}
