/*
 * Mirrors a target thread group as an object reference tagged THREAD_GROUP in JDWP values.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ThreadGroupReference;

/**
 * A java.lang.ThreadGroup in the target.
 */
public class ThreadGroupReferenceImpl extends ObjectReferenceImpl implements ThreadGroupReference {

    ThreadGroupReferenceImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    byte jdwpTag() {
        return TagConstants.THREAD_GROUP;
    }
}
