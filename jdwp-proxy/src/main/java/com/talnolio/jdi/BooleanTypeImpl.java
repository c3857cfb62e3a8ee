/*
 * Boolean primitive type: reports the JVM descriptor Z and turns a primitive value into a boolean
 * mirror of the owning VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.BooleanType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

public class BooleanTypeImpl extends PrimitiveTypeImpl implements BooleanType {

	BooleanTypeImpl(VirtualMachine vm) {
		super(vm);
	}

	@Override
	public String signature() {
		return String.valueOf('Z');
	}
	
	/**
	 * Converts a PrimitiveValue into a boolean mirror.
	 */
	@Override
	PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
		// The cast assumes a PrimitiveValueImpl; other implementations fail with
		// ClassCastException.
		return vm.mirrorOf(((PrimitiveValueImpl)value).checkedBooleanValue());
	}
}
