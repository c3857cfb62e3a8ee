/*
 * Stands for a void result. One instance exists per VM, held by VirtualMachineImpl and reported
 * with that VM's shared voidType.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.Type;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.VoidValue;

/**
 * The result of a void method.
 */
public class VoidValueImpl implements VoidValue {

    private final VirtualMachineImpl vm;

    VoidValueImpl(VirtualMachineImpl vm) {
        this.vm = vm;
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    public Type type() {
        return vm.voidType;
    }

    @Override
    public String toString() {
        return "<void value>";
    }
}
