package com.talnolio.jdi;

import com.talnolio.api.jdi.IntegerType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.VirtualMachine;

/**
 * Can only be created as Primitive!
 */
public class IntegerTypeImpl extends PrimitiveTypeImpl implements IntegerType {

	/**
	 * Package-private, so instances come only from code in this package.
	 */
	IntegerTypeImpl(VirtualMachine vm) {
		super(vm);
	}
	
	@Override
	public String signature() {
		// 'I' is the JVM type descriptor for int.
		return String.valueOf('I');
	}
	
	/**
	 * Converts a PrimitiveValue into an integer mirror.
	 */
	@Override
	PrimitiveValue convert(PrimitiveValue value) throws InvalidTypeException {
		// The value must be a PrimitiveValueImpl. The checked conversion may throw
		// InvalidTypeException.
		return vm.mirrorOf(((PrimitiveValueImpl)value).checkedIntValue());
	}
}
