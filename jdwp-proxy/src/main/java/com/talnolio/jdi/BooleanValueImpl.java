/*
 * Immutable mirror of a boolean value; its numeric views treat true as 1 and false as 0, so true
 * gives 1L and 1.0.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.BooleanValue;
import com.talnolio.api.jdi.Type;

/**
 * A boolean value.
 */
public class BooleanValueImpl extends PrimitiveValueImpl implements BooleanValue {

    private final boolean value;

    BooleanValueImpl(VirtualMachineImpl vm, boolean value) {
        super(vm);
        this.value = value;
    }

    public boolean value() {
        return value;
    }

    /**
     * The VM's single boolean type mirror is returned, so every boolean value reports the same
     * Type object.
     */
    public Type type() {
        return vm.booleanType;
    }

    @Override
    public boolean booleanValue() {
        return value;
    }

    public long longValue() {
        return value ? 1 : 0;
    }

    public double doubleValue() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
