package com.talnolio.jdi;

import com.talnolio.api.jdi.ArrayReference;
import com.talnolio.api.jdi.ArrayType;
import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.Type;

/**
 * An array type of the target.
 */
public class ArrayTypeImpl extends ReferenceTypeImpl implements ArrayType {

    ArrayTypeImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    int jdwpTypeTag() {
        return JDWP.TypeTag.ARRAY;
    }

    /** A primitive type, or the loaded reference type of the components. */
    public Type componentType() throws ClassNotLoadedException {
        return findType(signature().substring(1));
    }

    /** A new array of this type in the target; it may be collected unless its collection is disabled. */
    public ArrayReference newInstance(int length) {
        PacketStream ps = vm.send(JDWP.ArrayType.COMMAND_SET, JDWP.ArrayType.NewInstance.COMMAND, s -> {
            s.writeClassRef(ref());
            s.writeInt(length);
        });
        return (ArrayReference) ps.readTaggedObjectReference();
    }
}
