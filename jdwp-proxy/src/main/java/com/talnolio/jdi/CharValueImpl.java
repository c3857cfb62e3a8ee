/*
 * Immutable mirror of a char value; the numeric views use its unsigned UTF-16 code, so 'A' gives
 * 65 and the largest char gives 65535.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.CharValue;
import com.talnolio.api.jdi.Type;

/**
 * A char value.
 */
public class CharValueImpl extends PrimitiveValueImpl implements CharValue {

    private final char value;

    CharValueImpl(VirtualMachineImpl vm, char value) {
        super(vm);
        this.value = value;
    }

    public char value() {
        return value;
    }

    /**
     * The VM's single char type mirror is returned for every char value.
     */
    public Type type() {
        return vm.charType;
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
