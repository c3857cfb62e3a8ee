/*
 * Answers InterfaceType.InvokeMethod commands from the IDE by running the invocation through the
 * proxy's own types. It returns null for every other command in this set. The command fields are
 * read in JDWP order, and the interface is swapped for the type vm.getCurrentType reports. The
 * first non-abstract method with the given id is then searched for across the interface and its
 * superinterfaces. The call runs through JRWrappedCall and is encoded as a normal reply, as a
 * reply carrying the thrown exception, or as an error packet.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.InterfaceType;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.InvocationException;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZTInterfaceTypeInterceptor implements ZTCommandInterceptor {

    private static final Logger log = Logger.getLogger(ZTInterfaceTypeInterceptor.class.getSimpleName());
    private VirtualMachineCustomization vm;
    
    public ZTInterfaceTypeInterceptor(VirtualMachineCustomization vm) {
        this.vm = vm;
    }

    @Override
    public Packet interceptCommand(Packet packet, Map<String, Object> context) {
        Packet responsePacket = null;
        switch (packet.cmd) {
            case JDWP.InterfaceType.InvokeMethod.COMMAND:
                responsePacket = interceptInvokeMethodCommand(packet);
                break;
            default:
                // ignore
        }
        return responsePacket;
    }

    private Packet interceptInvokeMethodCommand(Packet packet) {
        PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        InterfaceTypeImpl rawInterfaceType = vm.getVirtualMachine().interfaceType(classRef);
        // Both the method search and the direct invocation use this current type rather than the
        // raw type named in the command.
        final InterfaceTypeImpl interfaceType = (InterfaceTypeImpl) vm.getCurrentType(rawInterfaceType);
        ThreadReferenceImpl threadRef = cmdPacketStream.readThreadReference();
        long methodRef = cmdPacketStream.readMethodRef();
        Method method = findMethod(interfaceType, methodRef);
        // An unresolvable method id is answered with JDWP error INTERNAL before the arguments are
        // read.
        if (method == null) {
            log.error(new IllegalStateException("Could not find method "+methodRef));
            return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
        }
        int numArguments = cmdPacketStream.readInt();
        List<Value> arguments = new ArrayList<>();
        for (int i = 0; i < numArguments; i++) {
            arguments.add(cmdPacketStream.readValue());
        }
        int options = cmdPacketStream.readInt();
        // The callback gets both jrMethod and targetMethod. When a DebuggerIntegration exists and
        // handleMethods() is on, the call goes through it by jrMethod's declaring type, name and
        // signature, with a null object because no instance is involved. Otherwise targetMethod is
        // invoked directly on the interface.
        JRWrappedCall<Value> wrapped = new JRWrappedCall<>(vm, Value.class, new JRWrappedCall.Call<Value>() {

            @Override
            public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod, List<? extends Value> args, int opts)
                    throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
                ReferenceType targetType = jrMethod.declaringType();
                DebuggerIntegration di = vm.getDebuggerIntegration();
                if (di != null && Configuration.getInstance().handleMethods()) {
                    return di.invokeMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
                }
                return interfaceType.invokeMethod(t, targetMethod, args, opts);
            }});
        // Stays INTERNAL for every failure except IncompatibleThreadStateException, which maps to
        // INVALID_THREAD.
        int errorCode = JDWP.Error.INTERNAL;
        try {
            Value result = wrapped.invoke(threadRef, method, arguments, options);
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
            respStream.writeValue(result);
            // A JDWP invoke reply is the return value followed by a tagged exception object. An
            // OBJECT tag with a null id means no exception was thrown.
            respStream.writeByte(TagConstants.OBJECT);
            respStream.writeNullObjectRef();
            return respStream.commit();
        } catch (IncompatibleThreadStateException e) {
            errorCode = JDWP.Error.INVALID_THREAD;
            log.error(e);
        } catch (InvocationException e) {
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
            // When the invoked code threw, the reply carries a void return value followed by the
            // exception object.
            respStream.writeValue(vm.getVirtualMachine().mirrorOfVoid());
            respStream.writeValue(e.exception());
            return respStream.commit();
        } catch (Exception e) {
            log.error(e);
        }
        return ZTJdwpHelper.createErrorPacket(packet, errorCode );
    }

    /**
     * Breadth-first search: offer and addAll append to the tail and pop takes from the head, so
     * the interface itself is checked before its superinterfaces, level by level. An abstract
     * match is discarded and the search goes on to superinterfaces. A type that throws
     * IllegalArgumentException is treated as not declaring the method. Returns null when the queue
     * runs out.
     */
    private static Method findMethod(InterfaceTypeImpl interfaceType, long methodRef) {
        Method method = null;
        LinkedList<InterfaceType> interfaces = new LinkedList<InterfaceType>();
        interfaces.offer(interfaceType);
        while (method == null && !interfaces.isEmpty()) {
            InterfaceTypeImpl currentType = (InterfaceTypeImpl) interfaces.pop();
            try {
                method = currentType.getMethodMirror(methodRef);
                if (method != null && method.isAbstract()) {
                    method = null;
                }
            } catch (IllegalArgumentException e) {
                // type does not contain that method
            }
            interfaces.addAll(currentType.interfaces());
        }
        return method;
    }
    
}
