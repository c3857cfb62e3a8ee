/*
 * Interface for an object mirror: its type and unique ID, control over its collection, setting
 * fields, and invoking methods on it in a target thread.
 */
package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of an object in the target VM. */
public interface ObjectReference extends Value {
    /**
     * The values 1 and 2 are separate bits, so both flags fit into one options int.
     */
    int INVOKE_SINGLE_THREADED = 1;
    int INVOKE_NONVIRTUAL = 2;

    ReferenceType referenceType();

    long uniqueID();

    void disableCollection();

    void enableCollection();

    ThreadReference owningThread() throws IncompatibleThreadStateException;

    void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException;

    Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
            throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException;
}
