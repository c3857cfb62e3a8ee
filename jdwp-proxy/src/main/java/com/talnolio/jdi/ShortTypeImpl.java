/*
 * Mirrors the target's short type, whose JDWP signature is "S", and converts other primitive
 * values into short mirrors.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

/**
 * The short primitive type of the target.
 */
public class ShortTypeImpl extends PrimitiveTypeImpl {

    ShortTypeImpl(VirtualMachine vm) {
        super(vm);
    }

    public String signature() {
        return "S";
    }

    @Override
    PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
        // Range-checks first, so an int 70000 raises InvalidTypeException instead of wrapping; a
        // fitting value gets a fresh short mirror.
        return vm.mirrorOf(((PrimitiveValueImpl) value).checkedShortValue());
    }
}
