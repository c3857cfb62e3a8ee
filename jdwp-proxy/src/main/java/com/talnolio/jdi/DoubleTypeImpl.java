/*
 * Double primitive type: reports the JVM descriptor D and turns a primitive value into a double
 * mirror of the owning VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.DoubleType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

public class DoubleTypeImpl extends PrimitiveTypeImpl implements DoubleType {

	DoubleTypeImpl(VirtualMachine vm) {
		super(vm);
	}
	
	@Override
	public String signature() {
		return String.valueOf('D');
	}
	
	/**
	 * Converts a PrimitiveValue into a double mirror.
	 */
	@Override
	PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
		// The argument must be a PrimitiveValueImpl, or the cast throws ClassCastException.
		return vm.mirrorOf(((PrimitiveValueImpl)value).checkedDoubleValue());
	}
}
