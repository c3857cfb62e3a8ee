package com.talnolio.jdi;

import com.talnolio.api.jdi.Type;
import com.talnolio.api.jdi.VirtualMachine;

/**
 * The type of the void value, what a void method returns.
 */
public class VoidTypeImpl implements Type {

    private final VirtualMachine vm;

    VoidTypeImpl(VirtualMachine vm) {
        this.vm = vm;
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    public String signature() {
        return "V";
    }
}
