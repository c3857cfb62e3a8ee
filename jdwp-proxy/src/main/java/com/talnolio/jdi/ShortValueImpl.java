/*
 * Wraps one immutable short and exposes it as long and double, from which PrimitiveValueImpl
 * derives every other conversion.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ShortValue;
import com.talnolio.api.jdi.Type;

/**
 * A short value.
 */
public class ShortValueImpl extends PrimitiveValueImpl implements ShortValue {

    private final short value;

    ShortValueImpl(VirtualMachineImpl vm, short value) {
        super(vm);
        this.value = value;
    }

    public short value() {
        return value;
    }

    public Type type() {
        return vm.shortType;
    }

    /**
     * Widening is exact, so the inherited casts give back the original short.
     */
    public long longValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
