package com.talnolio.api.jdi;

/** A code position inside a method of the target VM. */
public interface Location extends Mirror {
    ReferenceType declaringType();

    Method method();

    int lineNumber();

    String sourceName() throws AbsentInformationException;
}
