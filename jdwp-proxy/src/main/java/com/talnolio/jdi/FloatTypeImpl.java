/*
 * Float primitive type: reports the JVM descriptor F and turns a primitive value into a float
 * mirror of the owning VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.FloatType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

public class FloatTypeImpl extends PrimitiveTypeImpl implements FloatType {

	FloatTypeImpl(VirtualMachine vm) {
		super(vm);
	}
	
	@Override
	public String signature() {
		return String.valueOf('F');
	}
	
	/**
	 * Converts a PrimitiveValue into a float mirror.
	 */
	@Override
	PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
		// The cast requires a PrimitiveValueImpl; any other implementation fails with
		// ClassCastException.
		return vm.mirrorOf(((PrimitiveValueImpl)value).checkedFloatValue());
	}
}
