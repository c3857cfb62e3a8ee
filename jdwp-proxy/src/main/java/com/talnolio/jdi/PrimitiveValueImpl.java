/*
 * Holds a primitive value kept only on the debugger side and derives every conversion from the two
 * values a subclass supplies, longValue and doubleValue. The narrow integer getters cast the long
 * value, and floatValue casts the double. The checked getters serve each primitive type's convert,
 * as ShortTypeImpl does. They first test the double value against the target type's bounds and
 * only then return the plain cast, so a value that passes the check is returned exactly.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.BooleanValue;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

/**
 * A primitive value; it lives only in the debugger. The plain conversions behave as Java casts;
 * the checked ones refuse a value out of the target type's range and a boolean to or from a
 * number.
 */
abstract class PrimitiveValueImpl implements PrimitiveValue {

    final VirtualMachineImpl vm;

    PrimitiveValueImpl(VirtualMachineImpl vm) {
        this.vm = vm;
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    /**
     * Any nonzero double is true, e.g. 0.5 gives true; NaN also gives true because NaN != 0 holds.
     */
    public boolean booleanValue() {
        return doubleValue() != 0;
    }

    /**
     * Truncates through the long value: a long 300 keeps its low 8 bits and becomes 44.
     */
    public byte byteValue() {
        return (byte) longValue();
    }

    public char charValue() {
        return (char) longValue();
    }

    public short shortValue() {
        return (short) longValue();
    }

    public int intValue() {
        return (int) longValue();
    }

    public float floatValue() {
        return (float) doubleValue();
    }

    /**
     * Only a BooleanValue passes, so a numeric 1 or 0 is refused rather than read as true or
     * false.
     */
    boolean checkedBooleanValue() throws InvalidTypeException {
        if (!(this instanceof BooleanValue)) {
            throw new InvalidTypeException("Can't convert " + this + " to boolean");
        }
        return booleanValue();
    }

    byte checkedByteValue() throws InvalidTypeException {
        checkRange(Byte.MIN_VALUE, Byte.MAX_VALUE, "byte");
        return byteValue();
    }

    char checkedCharValue() throws InvalidTypeException {
        checkRange(Character.MIN_VALUE, Character.MAX_VALUE, "char");
        return charValue();
    }

    short checkedShortValue() throws InvalidTypeException {
        checkRange(Short.MIN_VALUE, Short.MAX_VALUE, "short");
        return shortValue();
    }

    int checkedIntValue() throws InvalidTypeException {
        checkRange(Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
        return intValue();
    }

    long checkedLongValue() throws InvalidTypeException {
        checkRange(Long.MIN_VALUE, Long.MAX_VALUE, "long");
        return longValue();
    }

    /**
     * Infinities skip the range test because a float can hold them; a finite 1e39 exceeds
     * Float.MAX_VALUE and is refused.
     */
    float checkedFloatValue() throws InvalidTypeException {
        if (!Double.isInfinite(doubleValue())) {
            checkRange(-Float.MAX_VALUE, Float.MAX_VALUE, "float");
        }
        return floatValue();
    }

    /**
     * The bounds are the infinities, so no number fails; checkRange refuses only a boolean.
     */
    double checkedDoubleValue() throws InvalidTypeException {
        checkRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, "double");
        return doubleValue();
    }

    /**
     * The comparison uses doubleValue, e.g. an int 40000 against short bounds fails because 40000
     * > 32767; a NaN passes, since both comparisons are false.
     */
    private void checkRange(double min, double max, String typeName) throws InvalidTypeException {
        if (this instanceof BooleanValue || doubleValue() < min || doubleValue() > max) {
            throw new InvalidTypeException("Can't convert " + this + " to " + typeName);
        }
    }
}
