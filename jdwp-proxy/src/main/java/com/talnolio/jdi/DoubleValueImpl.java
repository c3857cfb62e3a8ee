/*
 * Immutable mirror of a double value; the long view is a Java cast, so 2.9 gives 2, -2.9 gives -2,
 * and NaN gives 0.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.DoubleValue;
import com.talnolio.api.jdi.Type;

/**
 * A double value.
 */
public class DoubleValueImpl extends PrimitiveValueImpl implements DoubleValue {

    private final double value;

    DoubleValueImpl(VirtualMachineImpl vm, double value) {
        super(vm);
        this.value = value;
    }

    public double value() {
        return value;
    }

    public Type type() {
        // The VM's single double type mirror is returned for every double value.
        return vm.doubleType;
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
