/*
 * Interface for reading and writing the components of an array object in the target VM, either one
 * index at a time or as a list.
 */
package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of an array instance. */
public interface ArrayReference extends ObjectReference {
    int length();

    List<Value> getValues();

    void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException;

    void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException;
}
