/*
 * Holds one immutable int with its VM and reports `vm.integerType` as its type. `longValue` and
 * `doubleValue` widen without loss, so -5 gives -5L and -5.0; `toString` prints the decimal form.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.IntegerValue;
import com.talnolio.api.jdi.Type;

/**
 * A int value.
 */
public class IntegerValueImpl extends PrimitiveValueImpl implements IntegerValue {

    private final int value;

    IntegerValueImpl(VirtualMachineImpl vm, int value) {
        super(vm);
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Type type() {
        return vm.integerType;
    }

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
