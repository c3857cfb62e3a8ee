package com.talnolio.jdi;

import com.talnolio.api.jdi.StringReference;

/**
 * A java.lang.String in the target.
 */
public class StringReferenceImpl extends ObjectReferenceImpl implements StringReference {

    /** Strings do not change, so the value is read once. */
    private volatile String value;

    StringReferenceImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    byte jdwpTag() {
        return TagConstants.STRING;
    }

    public String value() {
        if (value == null) {
            value = send(JDWP.StringReference.COMMAND_SET, JDWP.StringReference.Value.COMMAND).readString();
        }
        return value;
    }
}
