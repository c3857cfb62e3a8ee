/*
 * Byte primitive type: reports the JVM descriptor B and turns a primitive value into a byte mirror
 * of its VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ByteType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

public class ByteTypeImpl extends PrimitiveTypeImpl implements ByteType {

	ByteTypeImpl(VirtualMachine vm) {
		super(vm);
	}
	
	@Override
	public String signature() {
		return String.valueOf('B');
	}
	
	/**
	 * Converts a PrimitiveValue into a byte mirror.
	 */
	@Override
	PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
		// The cast requires a PrimitiveValueImpl argument; any other implementation raises
		// ClassCastException.
		return vm.mirrorOf(((PrimitiveValueImpl)value).checkedByteValue());
	}
}
