/*
 * Mirrors one target object by its JDWP object ID and turns JDI calls on it into ObjectReference
 * commands sent through the VM. The reference type is fetched once and cached. invoke() is static
 * so that other senders of InvokeMethod-style commands can share it: it writes the caller's
 * prefix, the tagged arguments and the options, then decodes the returned value and exception.
 * Equality is by ID and owning VM, so two mirrors made for the same ID compare equal.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.InvocationException;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.Type;
import com.talnolio.api.jdi.Value;
import com.talnolio.api.jdi.VirtualMachine;

import java.util.List;
import java.util.function.Consumer;

/**
 * An object in the target, named by its JDWP object ID. Subclasses mirror the objects JDWP tags
 * specially (strings, threads, arrays, ...).
 */
public class ObjectReferenceImpl implements ObjectReference {

    final VirtualMachineImpl vm;
    private final long ref;
    /**
     * Volatile cache of the reference type; threads that see null at once each send the command,
     * and the later assignment is kept.
     */
    private volatile ReferenceTypeImpl type;

    ObjectReferenceImpl(VirtualMachineImpl vm, long ref) {
        this.vm = vm;
        this.ref = ref;
    }

    long ref() {
        return ref;
    }

    /** The JDWP tag of values of this kind of object. */
    byte jdwpTag() {
        return TagConstants.OBJECT;
    }

    /** Sends a command whose only argument is this object. */
    PacketStream send(int cmdSet, int cmd) {
        return vm.send(cmdSet, cmd, ps -> ps.writeObjectRef(ref));
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    public Type type() {
        return referenceType();
    }

    public ReferenceType referenceType() {
        if (type == null) {
            // The reply is a type tag byte followed by the class ID; the tag is handed to
            // vm.referenceType along with the ID.
            PacketStream ps = send(JDWP.ObjectReference.COMMAND_SET, JDWP.ObjectReference.ReferenceType.COMMAND);
            byte tag = ps.readByte();
            type = vm.referenceType(ps.readClassRef(), tag);
        }
        return type;
    }

    public long uniqueID() {
        return ref;
    }

    public void disableCollection() {
        send(JDWP.ObjectReference.COMMAND_SET, JDWP.ObjectReference.DisableCollection.COMMAND);
    }

    public void enableCollection() {
        send(JDWP.ObjectReference.COMMAND_SET, JDWP.ObjectReference.EnableCollection.COMMAND);
    }

    /** The thread owning this object's monitor, or null; all threads of the target must be suspended. */
    public ThreadReference owningThread() throws IncompatibleThreadStateException {
        try {
            // Reads only the owning thread, the first item of the MonitorInfo reply; the entry
            // count and waiters that follow are left unread.
            return vm.sendChecked(JDWP.ObjectReference.COMMAND_SET, JDWP.ObjectReference.MonitorInfo.COMMAND,
                    ps -> ps.writeObjectRef(ref)).readThreadReference();
        } catch (JDWPException e) {
            // A target not suspended is the caller's error and becomes the checked exception;
            // every other code becomes its unchecked JDI counterpart.
            if (e.errorCode == JDWP.Error.THREAD_NOT_SUSPENDED) {
                throw new IncompatibleThreadStateException();
            }
            throw e.toJDIException();
        }
    }

    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
        // Converting first means a value that does not fit the field's signature throws before
        // anything is sent.
        Value converted = vm.convert(value, field.signature());
        vm.send(JDWP.ObjectReference.COMMAND_SET, JDWP.ObjectReference.SetValues.COMMAND, ps -> {
            ps.writeObjectRef(ref);
            // The command carries a count of field and value pairs; here exactly one, and the
            // value goes untagged because the field's type fixes its form.
            ps.writeInt(1);
            ps.writeFieldRef(((FieldImpl) field).ref());
            ps.writeUntaggedValue(converted);
        });
    }

    public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
            throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        // The prefix follows the InvokeMethod layout: object, thread, class declaring the method,
        // method ID.
        return invoke(vm, JDWP.ObjectReference.COMMAND_SET, JDWP.ObjectReference.InvokeMethod.COMMAND, ps -> {
            ps.writeObjectRef(ref);
            ps.writeObjectRef(((ThreadReferenceImpl) thread).ref());
            ps.writeClassRef(((ReferenceTypeImpl) method.declaringType()).ref());
            ps.writeMethodRef(((MethodImpl) method).ref());
        }, arguments, options);
    }

    /**
     * Sends an InvokeMethod or NewInstance command: target writes what comes before the
     * arguments, then come the tagged arguments and the options. An exception thrown in the target
     * becomes an InvocationException; a thread that is not suspended by the debugger, an
     * IncompatibleThreadStateException.
     */
    static Value invoke(VirtualMachineImpl vm, int cmdSet, int cmd, Consumer<PacketStream> target,
            List<? extends Value> arguments, int options) throws IncompatibleThreadStateException, InvocationException {
        PacketStream ps;
        try {
            ps = vm.sendChecked(cmdSet, cmd, s -> {
                target.accept(s);
                // Argument count, then each argument with its own tag byte, then the options.
                s.writeInt(arguments.size());
                for (Value v : arguments) {
                    s.writeValue(v);
                }
                s.writeInt(options);
            });
        } catch (JDWPException e) {
            // An invalid thread and one not suspended both become
            // IncompatibleThreadStateException; any other error code becomes its unchecked JDI
            // counterpart.
            if (e.errorCode == JDWP.Error.INVALID_THREAD || e.errorCode == JDWP.Error.THREAD_NOT_SUSPENDED) {
                throw new IncompatibleThreadStateException();
            }
            throw e.toJDIException();
        }
        // The reply holds the tagged return value followed by a tagged exception object; both must
        // be read in this order.
        Value result = ps.readValue();
        ObjectReferenceImpl exception = ps.readTaggedObjectReference();
        // A non-null exception mirror means the method threw, and the return value read before it
        // is discarded.
        if (exception != null) {
            throw new InvocationException(exception);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectReferenceImpl && ((ObjectReferenceImpl) o).ref == ref && ((ObjectReferenceImpl) o).vm == vm;
    }

    @Override
    public int hashCode() {
        // Uses only the ID; this stays consistent with equals, because equal mirrors always share
        // their ID.
        return Long.hashCode(ref);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (id " + ref + ")";
    }
}
