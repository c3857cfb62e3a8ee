package com.talnolio.jdi;

import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.StackFrame;
import com.talnolio.api.jdi.Value;
import com.talnolio.api.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of a suspended thread: the JDWP frame ID and the location read with it. The ID stops
 * being valid once the thread resumes.
 */
public class StackFrameImpl implements StackFrame {

    private final VirtualMachineImpl vm;
    private final ThreadReferenceImpl thread;
    private final long id;
    private final Location location;

    StackFrameImpl(VirtualMachine vm, ThreadReferenceImpl thread, long id, Location location) {
        this.vm = (VirtualMachineImpl) vm;
        this.thread = thread;
        this.id = id;
        this.location = location;
    }

    long id() {
        return id;
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    public Location location() {
        return location;
    }

    /** The same location: nothing is checked locally, the target rejects a stale frame ID itself. */
    public Location locationUnchecked() {
        return location;
    }

    /**
     * The argument values, read by slot so that no variable table is needed: slot 0 holds this for
     * an instance method, and long and double arguments take two slots.
     */
    public List<Value> getArgumentValues() {
        MethodImpl method = (MethodImpl) location.method();
        List<String> signatures = new JNITypeParser(method.signature()).argumentSignatures();
        PacketStream ps = vm.send(JDWP.StackFrame.COMMAND_SET, JDWP.StackFrame.GetValues.COMMAND, s -> {
            s.writeObjectRef(thread.ref());
            s.writeFrameRef(id);
            s.writeInt(signatures.size());
            int slot = method.isStatic() ? 0 : 1;
            for (String signature : signatures) {
                byte tag = new JNITypeParser(signature).jdwpTag();
                s.writeInt(slot);
                s.writeByte(tag);
                slot += tag == TagConstants.LONG || tag == TagConstants.DOUBLE ? 2 : 1;
            }
        });
        List<Value> values = new ArrayList<>(signatures.size());
        for (int i = ps.readInt(); i > 0; i--) {
            values.add(ps.readValue());
        }
        return values;
    }

    @Override
    public String toString() {
        return "frame " + id + " at " + location;
    }
}
