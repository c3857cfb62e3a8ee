/*
 * Wraps one long value of the target, reporting the VM's shared long type and widening to double
 * when asked.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.LongValue;
import com.talnolio.api.jdi.Type;

/**
 * A long value.
 */
public class LongValueImpl extends PrimitiveValueImpl implements LongValue {

    private final long value;

    LongValueImpl(VirtualMachineImpl vm, long value) {
        super(vm);
        this.value = value;
    }

    public long value() {
        return value;
    }

    public Type type() {
        return vm.longType;
    }

    public long longValue() {
        return value;
    }

    /**
     * The widening to double rounds any value whose magnitude exceeds 2^53.
     */
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
