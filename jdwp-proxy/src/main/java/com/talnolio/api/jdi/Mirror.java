package com.talnolio.api.jdi;

/** Base of every object that mirrors an entity of the target VM. */
public interface Mirror {
    VirtualMachine virtualMachine();
}
