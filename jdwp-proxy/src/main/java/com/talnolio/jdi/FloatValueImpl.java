/*
 * Holds one immutable float of the target with its VM and reports `vm.floatType` as its type.
 * `longValue` truncates toward zero through a Java cast, so 2.9f gives 2 and NaN gives 0.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.FloatValue;
import com.talnolio.api.jdi.Type;

/**
 * A float value.
 */
public class FloatValueImpl extends PrimitiveValueImpl implements FloatValue {

    private final float value;

    FloatValueImpl(VirtualMachineImpl vm, float value) {
        super(vm);
        this.value = value;
    }

    public float value() {
        return value;
    }

    public Type type() {
        return vm.floatType;
    }

    public long longValue() {
        return (long) value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
