package com.talnolio.jdi;

import com.talnolio.api.jdi.ArrayReference;
import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An array in the target.
 */
public class ArrayReferenceImpl extends ObjectReferenceImpl implements ArrayReference {

    /** Arrays do not change length; -1 until read. */
    private volatile int length = -1;

    ArrayReferenceImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    byte jdwpTag() {
        return TagConstants.ARRAY;
    }

    public int length() {
        if (length == -1) {
            length = send(JDWP.ArrayReference.COMMAND_SET, JDWP.ArrayReference.Length.COMMAND).readInt();
        }
        return length;
    }

    /**
     * All components. The reply region carries a tag, a count, then the values: untagged for a
     * primitive tag, tagged for objects.
     */
    public List<Value> getValues() {
        int count = length();
        PacketStream ps = vm.send(JDWP.ArrayReference.COMMAND_SET, JDWP.ArrayReference.GetValues.COMMAND, s -> {
            s.writeObjectRef(ref());
            s.writeInt(0);
            s.writeInt(count);
        });
        byte tag = ps.readByte();
        boolean primitive = "ZBCSIJFD".indexOf(tag) >= 0;
        List<Value> values = new ArrayList<>(count);
        for (int i = ps.readInt(); i > 0; i--) {
            values.add(primitive ? ps.readUntaggedValue(tag) : ps.readValue());
        }
        return values;
    }

    public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
        setValues(index, Collections.singletonList(value));
    }

    /** Sets the first values.size() components. */
    public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
        setValues(0, values);
    }

    /** The values are sent untagged, so primitives are converted to the component type first. */
    private void setValues(int index, List<? extends Value> values) throws InvalidTypeException {
        String componentSignature = referenceType().signature().substring(1);
        List<Value> converted = new ArrayList<>(values.size());
        for (Value v : values) {
            converted.add(vm.convert(v, componentSignature));
        }
        vm.send(JDWP.ArrayReference.COMMAND_SET, JDWP.ArrayReference.SetValues.COMMAND, ps -> {
            ps.writeObjectRef(ref());
            ps.writeInt(index);
            ps.writeInt(converted.size());
            for (Value v : converted) {
                ps.writeUntaggedValue(v);
            }
        });
    }
}
