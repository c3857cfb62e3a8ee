/*
 * Long primitive type: reports the JVM descriptor J, not L, and turns a primitive value into a
 * long mirror of its VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.LongType;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

public class LongTypeImpl extends PrimitiveTypeImpl implements LongType {

	LongTypeImpl(VirtualMachine vm) {
		super(vm);
	}
	
	@Override
	public String signature() {
		return String.valueOf('J');
	}
	
	/**
	 * Converts a PrimitiveValue into a long mirror.
	 */
	@Override
	PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
		// The value must be a PrimitiveValueImpl, or the cast throws ClassCastException.
		return vm.mirrorOf(((PrimitiveValueImpl)value).checkedLongValue());
	}
}
