/*
 * Mirror of a class loader object in the target; apart from its constructor, it only changes the
 * JDWP tag it reports.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassLoaderReference;

/**
 * A java.lang.ClassLoader in the target.
 */
public class ClassLoaderReferenceImpl extends ObjectReferenceImpl implements ClassLoaderReference {

    ClassLoaderReferenceImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    byte jdwpTag() {
        return TagConstants.CLASS_LOADER;
    }
}
