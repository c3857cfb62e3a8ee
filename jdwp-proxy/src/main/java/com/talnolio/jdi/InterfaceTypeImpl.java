/*
 * Represents an interface type of the target and reports the JDWP INTERFACE tag to its base class.
 * `superinterfaces` and `interfaces` both return the list from `getInterfaces`. `invokeMethod`
 * sends an InterfaceType InvokeMethod command through `ObjectReferenceImpl.invoke`.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.InterfaceType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.InvocationException;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.Value;

import java.util.List;

/**
 * An interface type of the target.
 */
public class InterfaceTypeImpl extends ReferenceTypeImpl implements InterfaceType {

    InterfaceTypeImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    int jdwpTypeTag() {
        return JDWP.TypeTag.INTERFACE;
    }

    public List<InterfaceType> superinterfaces() {
        return getInterfaces();
    }

    /** The interfaces this interface directly extends. */
    List<InterfaceType> interfaces() {
        return getInterfaces();
    }

    /** Invokes a static method of this interface. */
    Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
            throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        // The callback writes the class, thread and method ids, in that order, at the head of the
        // command; `invoke` handles the arguments and options.
        return ObjectReferenceImpl.invoke(vm, JDWP.InterfaceType.COMMAND_SET, JDWP.InterfaceType.InvokeMethod.COMMAND, ps -> {
            ps.writeClassRef(ref());
            // The casts require the thread and method to be this package's implementations; others
            // raise a ClassCastException.
            ps.writeObjectRef(((ThreadReferenceImpl) thread).ref());
            ps.writeMethodRef(((MethodImpl) method).ref());
        }, arguments, options);
    }
}
