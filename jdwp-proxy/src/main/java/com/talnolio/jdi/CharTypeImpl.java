/*
 * Char primitive type: reports the JVM descriptor C and turns a primitive value into a char mirror
 * of its VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.CharType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

public class CharTypeImpl extends PrimitiveTypeImpl implements CharType {

	CharTypeImpl(VirtualMachine vm) {
		super(vm);
	}

	@Override
	public String signature() {
		return String.valueOf('C');
	}
	
	/**
	 * Converts a PrimitiveValue into a char mirror.
	 */
	@Override
	PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
		// Casting to PrimitiveValueImpl means another PrimitiveValue implementation raises
		// ClassCastException.
		return vm.mirrorOf(((PrimitiveValueImpl)value).checkedCharValue());
	}
}
