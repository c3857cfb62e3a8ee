/*
 * Immutable mirror of a byte value; widening to long and double keeps the sign, so a byte of -1
 * gives -1L and -1.0.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ByteValue;
import com.talnolio.api.jdi.Type;

/**
 * A byte value.
 */
public class ByteValueImpl extends PrimitiveValueImpl implements ByteValue {

    private final byte value;

    ByteValueImpl(VirtualMachineImpl vm, byte value) {
        super(vm);
        this.value = value;
    }

    public byte value() {
        return value;
    }

    /**
     * The VM's single byte type mirror is returned for every byte value.
     */
    public Type type() {
        return vm.byteType;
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
