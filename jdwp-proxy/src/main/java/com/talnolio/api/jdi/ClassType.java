/*
 * Interface for a class mirror: walking up to its superclass and interfaces, finding a concrete
 * method, setting static fields, and running static methods or constructors on a target thread.
 */
package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of a class in the target VM. */
public interface ClassType extends ReferenceType {
    ClassType superclass();

    List<InterfaceType> interfaces();

    Method concreteMethodByName(String name, String signature);

    void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException;

    Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
            throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException;

    /**
     * Runs the given constructor on the thread and returns the new object.
     */
    ObjectReference newInstance(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
            throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException;
}
