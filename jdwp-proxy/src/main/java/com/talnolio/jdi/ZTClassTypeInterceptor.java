/*
 * Answers four JDWP ClassType commands itself instead of forwarding them: Superclass, SetValues,
 * InvokeMethod and NewInstance. interceptCommand dispatches on the command number. Each handler
 * parses the command packet with a PacketStream, resolves the class through vm, and builds either
 * a reply or an error packet with ZTJdwpHelper. The invoke and construct handlers locate the
 * method across the class hierarchy with findMethod and run it through a JRWrappedCall; that call
 * delegates to the DebuggerIntegration when one exists and method handling is configured. Any
 * other command yields null, which lets the session forward the packet to the target unchanged.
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
import com.talnolio.api.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ZTClassTypeInterceptor implements ZTCommandInterceptor {

    private static final Logger log = Logger.getLogger(ZTClassTypeInterceptor.class.getSimpleName());

    /**
     * Shared customization layer. It supplies the underlying virtual machine, the current version
     * of a type, the optional debugger integration and reload state, and every handler goes
     * through it.
     */
    private VirtualMachineCustomization vm;

    public ZTClassTypeInterceptor(VirtualMachineCustomization vm) {
        this.vm = vm;
    }

    @Override
    public Packet interceptCommand(Packet packet, Map<String, Object> context) {
        Packet responsePacket = null;
        // Commands outside these four cases leave responsePacket null, so the packet reaches the
        // target as is.
        switch (packet.cmd) {
            case JDWP.ClassType.Superclass.COMMAND:
                responsePacket = interceptSuperclassCommand(packet);
                break;

            case JDWP.ClassType.SetValues.COMMAND:
                responsePacket = interceptSetValuesCommand(packet);
                break;

            case JDWP.ClassType.InvokeMethod.COMMAND:
                responsePacket = interceptInvokeMethodCommand(packet);
                break;

            case JDWP.ClassType.NewInstance.COMMAND:
                responsePacket = interceptNewInstanceCommand(packet);
                break;
        }

        return responsePacket;
    }

    private Packet interceptInvokeMethodCommand(Packet packet) {
        // Fields are read in the order the InvokeMethod command lays them out: class, thread,
        // method, argument count, arguments, options. Reading them in any other order would
        // misparse the packet.
        PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ClassTypeImpl rawClassType = vm.getVirtualMachine().classType(classRef);

        // The class named in the packet is mapped to the type the customization treats as current,
        // and the method lookup below starts from that type rather than the raw one.
        ClassTypeImpl classType = (ClassTypeImpl)vm.getCurrentType(rawClassType);
        ThreadReferenceImpl threadRef = cmdPacketStream.readThreadReference();

        long methodRef = cmdPacketStream.readMethodRef();
        // Only a static method is accepted, since ClassType.InvokeMethod calls class methods. If
        // nothing matches, the IDE gets an INTERNAL error before the arguments are read.
        Method method = findMethod(classType, methodRef, (Method t) -> t.isStatic());
        if (method == null) {
            log.error(new IllegalStateException("Could not find method " + methodRef));
            return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
        }
        int numArguments = cmdPacketStream.readInt();

        List<Value> arguments = new ArrayList<>();
        for (int i = 0; i < numArguments; i++) {
            arguments.add(cmdPacketStream.readValue());
        }
        int options = cmdPacketStream.readInt();

        // The call receives two methods. The integration is asked to invoke jrMethod by name and
        // signature on its declaring type with a null object; the fallback invokes targetMethod
        // directly on classType.
        JRWrappedCall<Value> wrapped = new JRWrappedCall<>(vm, Value.class, new JRWrappedCall.Call<Value>() {
            @Override
            public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod, List<? extends Value> args, int opts)
                throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
                ReferenceType targetType = jrMethod.declaringType();
                DebuggerIntegration di = ZTClassTypeInterceptor.this.vm.getDebuggerIntegration();
                if (di != null && Configuration.getInstance().handleMethods()) {
                    return di.invokeMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
                }
                return classType.invokeMethod(t, targetMethod, args, opts);
            }
        });

        int errorCode = JDWP.Error.INTERNAL;
        try {
            // A successful call produces the reply below. The catch clauses map failures to
            // INVALID_THREAD, to an exception reply, or to the default INTERNAL error.
            Value result = wrapped.invoke(threadRef, method, arguments, options);
            // instead of writing VALUE, TAG, OBJECT we write VALUE, byte('L'), NULL
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
            respStream.writeValue(result);
            respStream.writeByte((byte)'L');
            respStream.writeNullObjectRef();
            return respStream.commit();
        } catch (IncompatibleThreadStateException e) {
            errorCode = JDWP.Error.INVALID_THREAD;
            log.error(e);
        } catch (InvocationException e) {
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
            respStream.writeValue(vm.getVirtualMachine().mirrorOfVoid());
            respStream.writeValue(e.exception());
            return respStream.commit();
        } catch (Exception e) {
            log.error(e);
        }

        return ZTJdwpHelper.createErrorPacket(packet, errorCode);
    }

    /**
     * Looks for a method in hierarchy.
     * 
     * @param classType
     *            Start class in hierarchy.
     * @param methodRef
     *            Ref of method we search.
     * @param filter
     *            Filter for selecting method in case we have multiple overloaded methods to choose from.
     */
    private static Method findMethod(ClassTypeImpl classType, long methodRef, Predicate<Method> filter) {
        Method method = null;
        // Walks up from classType through superclass() until a mirror passes the filter or the
        // chain ends. A class that does not know the ID throws IllegalArgumentException, which is
        // swallowed so the walk moves on. A mirror rejected by the filter also moves the search to
        // the superclass instead of stopping it.
        for (ClassTypeImpl cl = classType; method == null && cl != null; cl = (ClassTypeImpl)cl.superclass()) {
            try {
                // could be an overloaded method, instead of using filter straight away, do it
                // only here, on first found method
                method = cl.getMethodMirror(methodRef);
                if (method != null && !filter.test(method)) {
                    method = null; // filter didn't pass
                }
            } catch (IllegalArgumentException e) {
                // the method didn't have this ID, it's okay, just continue to superclass
            }
        }
        return method;
    }

    private Packet interceptSetValuesCommand(Packet packet) {
        PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ClassTypeImpl classType = vm.getVirtualMachine().classType(classRef);

        // Each entry is a field ID followed by an untagged value. The value's width depends on the
        // field's type, so the field must be resolved and its JDWP tag taken from the type
        // signature before the value can be read.
        int numFields = cmdPacketStream.readInt();
        Field[] fields = new Field[numFields];
        Value[] values = new Value[numFields];
        try {
            // Parse the request fully first, to avoid need to undo field changes on errors.
            for (int i = 0; i < numFields; i++) {
                long fieldRef = cmdPacketStream.readFieldRef();
                fields[i] = classType.getFieldMirror(fieldRef);
                // field.type() can throw ClassNotLoadedException when the field's type is not
                // loaded; that ends the request with INTERNAL before any field is written.
                byte jdwpTag = new JNITypeParser(fields[i].type().signature()).jdwpTag();
                values[i] = cmdPacketStream.readUntaggedValue(jdwpTag);
            }
        } catch (ClassNotLoadedException e) {
            log.error(e);
            return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
        }

        try {
            // Apply changes.
            for (int i = 0; i < numFields; i++) {
                doSetValue(classType, fields[i], values[i]);
            }

        } catch (ClassNotLoadedException | InvalidTypeException e) {
            log.error(e);
            return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
        }

        // The success reply has an empty body; with zero fields nothing is written and this reply
        // is still sent.
        return ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet).commit();
    }

    /**
     * Sends the write to the debugger integration (with a null object, as the field is static)
     * only when changeFields allows it. Otherwise it writes through the class type directly.
     */
    private void doSetValue(ClassTypeImpl classType, Field field, Value value)
        throws ClassNotLoadedException, InvalidTypeException {
        DebuggerIntegration di = vm.getDebuggerIntegration();
        if (di != null && changeFields(classType)) {
            di.setFieldValue(null, field, value);
        } else {
            classType.setValue(field, value);
        }
    }

    /**
     * All three conditions must hold: field handling enabled in Configuration, the type
     * reloadable, and a reload already done. Before any reload, for example, writes always go
     * straight to the class.
     */
    private boolean changeFields(ReferenceType type) {
        return Configuration.getInstance().handleFields() && vm.isReloadableType(type) && vm.hasReloaded();
    }

    private Packet interceptNewInstanceCommand(Packet packet) {
        PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ClassTypeImpl rawClassType = vm.getVirtualMachine().classType(classRef);

        ClassTypeImpl classType = (ClassTypeImpl)vm.getCurrentType(rawClassType);

        ThreadReferenceImpl threadRef = cmdPacketStream.readThreadReference();
        long methodRef = cmdPacketStream.readMethodRef();
        // Parsing matches the InvokeMethod handler, except that the filter accepts only a
        // constructor.
        Method method = findMethod(classType, methodRef, Method::isConstructor);
        if (method == null) {
            log.error(new IllegalStateException("Could not find method " + methodRef));
            return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
        }
        int numArguments = cmdPacketStream.readInt();

        List<Value> arguments = new ArrayList<>();
        for (int i = 0; i < numArguments; i++) {
            arguments.add(cmdPacketStream.readValue());
        }
        int options = cmdPacketStream.readInt();

        JRWrappedCall<ObjectReference> wrapped =
            new JRWrappedCall<>(vm, ObjectReference.class, new JRWrappedCall.Call<ObjectReference>() {
                @Override
                public ObjectReference invoke(ThreadReference t, Method jrMethod, Method targetMethod,
                        List<? extends Value> args, int opts) throws InvalidTypeException, ClassNotLoadedException,
                        IncompatibleThreadStateException, InvocationException {
                    DebuggerIntegration di = ZTClassTypeInterceptor.this.vm.getDebuggerIntegration();
                    ReferenceType targetType = jrMethod.declaringType();
                    if (di != null && Configuration.getInstance().handleMethods()) {
                        // The integration builds the object from the constructor's signature on
                        // its declaring type; otherwise classType.newInstance runs targetMethod.
                        return di.newInstance(t, targetType, jrMethod.signature(), args, opts);
                    }
                    return classType.newInstance(t, targetMethod, args, opts);
                }
            });

        int errorCode = JDWP.Error.INTERNAL;
        try {
            // The new object fills the first slot and the exception slot gets a null object. On an
            // InvocationException, a void value comes first and the thrown exception second.
            Value result = wrapped.invoke(threadRef, method, arguments, options);
            // instead of writing VALUE, TAG, OBJECT we write VALUE, byte('L'), NULL
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
            respStream.writeValue(result);
            respStream.writeByte((byte)'L');
            respStream.writeNullObjectRef();
            return respStream.commit();
        } catch (IncompatibleThreadStateException e) {
            errorCode = JDWP.Error.INVALID_THREAD;
            log.error(e);
        } catch (InvocationException e) {
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
            respStream.writeValue(vm.getVirtualMachine().mirrorOfVoid());
            respStream.writeValue(e.exception());
            return respStream.commit();
        } catch (ClassNotLoadedException | InvalidTypeException e) {
            log.error(e);
        }

        return ZTJdwpHelper.createErrorPacket(packet, errorCode);
    }

    /**
     * Superclass names that are hidden from the IDE when no debugger integration is set.
     */
    private static final List<String> jrebelParentClasses = Arrays.asList(
        "com.talnolio.jrebelbase.JaveleonObject",
        "com.talnolio.jrebelbase.JRReloadSuper");

    private Packet interceptSuperclassCommand(Packet packet) {
        PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ClassTypeImpl rawClassType = vm.getVirtualMachine().classType(classRef);
        ClassTypeImpl classType = (ClassTypeImpl)vm.getCurrentType(rawClassType);

        // Climbs past hidden ancestors. With debugger integration set, hidden means
        // vm.isGriffinObject accepts the class; without it, the name is in the list above.
        // Example: for A extends X extends B with X hidden, the IDE is told B.
        ClassTypeImpl superclass = (ClassTypeImpl)classType.superclass();
        boolean debuggerIntegrationSet = vm.isDebuggerIntegrationSet();
        while (superclass != null && (debuggerIntegrationSet && vm.isGriffinObject(superclass)
                || !debuggerIntegrationSet && jrebelParentClasses.contains(superclass.name()))) {
            superclass = (ClassTypeImpl)superclass.superclass();
        }

        PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        // 0 is the JDWP null class ID. It is sent when no visible superclass remains, for example
        // for java.lang.Object.
        respStream.writeClassRef(superclass != null ? superclass.ref() : 0);
        return respStream.commit();
    }
}
