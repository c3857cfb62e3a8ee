/*
 * Mirror of a java.lang.Class object that asks the target which reference type it stands for on
 * the first call and caches the answer.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassObjectReference;
import com.talnolio.api.jdi.ReferenceType;

/**
 * A java.lang.Class instance in the target.
 */
public class ClassObjectReferenceImpl extends ObjectReferenceImpl implements ClassObjectReference {

    /**
     * Null until reflectedType() first succeeds; afterwards no further round trip is made.
     */
    private volatile ReferenceType reflectedType;

    ClassObjectReferenceImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    byte jdwpTag() {
        return TagConstants.CLASS_OBJECT;
    }

    /** The type this class object stands for. */
    public ReferenceType reflectedType() {
        if (reflectedType == null) {
            PacketStream ps = send(JDWP.ClassObjectReference.COMMAND_SET, JDWP.ClassObjectReference.ReflectedType.COMMAND);
            // The reply carries a type tag before the class ID, and the VM lookup gets both to
            // resolve the mirror.
            byte tag = ps.readByte();
            reflectedType = vm.referenceType(ps.readClassRef(), tag);
        }
        return reflectedType;
    }
}
