package com.talnolio.jdi;

import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.Type;
import com.talnolio.api.jdi.VirtualMachine;

/**
 * A primitive type of the target; one instance per kind in each VM.
 */
abstract class PrimitiveTypeImpl implements Type {

    final VirtualMachineImpl vm;

    PrimitiveTypeImpl(VirtualMachine vm) {
        this.vm = (VirtualMachineImpl) vm;
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    /** value as a value of this type; InvalidTypeException when it does not fit. */
    abstract PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException;
}
