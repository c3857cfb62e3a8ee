/*
 * Answers JDWP ReferenceType commands from the proxy's own view of the debuggee instead of the raw
 * VM reply, so each lookup uses the current version of a class as given by vm.getCurrentType.
 * interceptCommand dispatches on the command number. Each handler reads the class reference with a
 * PacketStream, resolves it, switches to the current type and writes a reply through ZTJdwpHelper.
 * Field, method, interface and nested-type lists are filtered by RebelConventions and related
 * checks, and signatures are rewritten by TypeUtil. interceptResponse works the other way,
 * rewriting the Signature reply that came back from the VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.AbsentInformationException;
import com.talnolio.api.jdi.ClassObjectReference;
import com.talnolio.api.jdi.ClassType;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.InterfaceType;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.TypeComponent;
import com.talnolio.api.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.TypeUtil;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.VmUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Its only state is the VirtualMachineCustomization, so each reply is built from the request and
 * the VM as they are at that moment.
 */
public class ZTReferenceTypeInterceptor implements ZTCommandInterceptor {

    private VirtualMachineCustomization vm;

    public ZTReferenceTypeInterceptor(VirtualMachineCustomization vm) {
        this.vm = vm;
    }

    /**
     * Each case builds a complete reply packet. A command not listed leaves responsePacket null,
     * and so does a handler that declines: GetValues, FieldsWithGeneric and MethodsWithGeneric can
     * each return null.
     */
    @Override
    public Packet interceptCommand(Packet packet, Map<String, Object> context) {
        Packet responsePacket = null;
        switch (packet.cmd) {
            case JDWP.ReferenceType.Cmd.GetValues: {
                responsePacket = interceptGetValuesCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.Interfaces: {
                responsePacket = interceptInterfacesCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.ClassObject: {
                responsePacket = interceptClassObjectCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.Modifiers: {
                responsePacket = interceptModifiersCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.SourceDebugExtension: {
                responsePacket = interceptSourceDebugExtensionCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.NestedTypes: {
                responsePacket = interceptNestedTypesCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.FieldsWithGeneric: {
                responsePacket = interceptFieldsWithGenericCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.MethodsWithGeneric: {
                responsePacket = interceptMethodsWithGenericCommand(packet);
                break;
            }
            case JDWP.ReferenceType.Cmd.SignatureWithGeneric: {
                responsePacket = interceptSignatureWithGenericCommand(packet);
                break;
            }
            default:
                break;
        }
        return responsePacket;
    }

    /**
     * Finds nested types by scanning every loaded class for names that start with the outer name
     * plus '$'. Deeper levels match too: for outer A, both A$B and A$B$C are included.
     */
    private Packet interceptNestedTypesCommand(Packet packet) {
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classID = cmdPacketStream.readClassRef();
        ReferenceTypeImpl type = resolveReferenceTypeByID(classID);
        // use the current version of the type
        type = ((ReferenceTypeImpl) vm.getCurrentType(type));

        // allClasses is fetched once per request, so the cost of the scan grows with the number of
        // loaded classes.
        List<ReferenceType> allTypes = vm.getVirtualMachine().allClasses();
        List<ReferenceType> filtered = new ArrayList<>();
        // When the outer name is not versioned, candidates with versioned names are dropped,
        // leaving only plainly named nested classes.
        if (!RebelConventions.isVersionedClassName(type.name())) {
            for (ReferenceType rt : allTypes) {
                // java.util.AbstractMap$SimpleImmutableEntry
                if (rt.name().startsWith(type.name() + "$") && !RebelConventions.isVersionedClassName(rt.name())) {
                    filtered.add(rt);
                }
            }
        } else {
            // For a versioned outer class the prefix is its original name. Candidates that map
            // back to that same original name are skipped, and vm.latestTypes then narrows the
            // remaining matches.
            String originalClassName = RebelConventions.originalClassName(type.name());
            for (ReferenceType rt : allTypes) {
                if (rt.name().startsWith(originalClassName + "$") && !RebelConventions.originalClassName(rt.name()).equals(originalClassName)) {
                    filtered.add(rt);
                }
            }
            filtered = vm.latestTypes(filtered);
        }
        PacketStream responsePacketStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        // Reply layout is a count, then for each type its JDWP type tag byte followed by its class
        // reference.
        responsePacketStream.writeInt(filtered.size());
        for (ReferenceType rt : filtered) {
            ReferenceTypeImpl rtImpl = (ReferenceTypeImpl) rt;
            responsePacketStream.writeByte((byte) rtImpl.jdwpTypeTag());
            responsePacketStream.writeClassRef(rtImpl.ref());
        }
        return responsePacketStream.commit();
    }

    private Packet interceptGetValuesCommand(Packet packet) {
        // The handler only takes over when field handling is configured on and a reload has
        // happened; otherwise it returns null.
        if (Configuration.getInstance().handleFields() && vm.hasReloaded()) {
            PacketStream cmdPacketStream =
                    new PacketStream(vm.getVirtualMachine(), packet);

            long classID = cmdPacketStream.readClassRef();
            ReferenceTypeImpl type = resolveReferenceTypeByID(classID);
            // use the current version of the type
            type = ((ReferenceTypeImpl) vm.getCurrentType(type));
            // Types that vm.isReloadableType rejects also fall through to the null return at the
            // end.
            if (vm.isReloadableType(type)) {
                int numFields = cmdPacketStream.readInt();
                List<Field> fields = new ArrayList<>(numFields);
                for (int i = 0; i < numFields; i++) {
                    long fieldID = cmdPacketStream.readFieldRef();
                    // Only static fields pass the filter, since GetValues reads static values;
                    // findField also searches supertypes for the ID.
                    Field field = findField(type, fieldID, TypeComponent::isStatic);
                    fields.add(field);
                }
                Map<Field, Value> map = new HashMap<>();
                DebuggerIntegration di = vm.getDebuggerIntegration();
                // A single field is always read with getFieldValue. Two or more use one batch call
                // when the DebuggerIntegration supports it, so three fields cost one
                // getFieldValues call instead of three. The null object argument is used because
                // the fields are static.
                boolean skipBatch = fields.size() == 1;
                if (!skipBatch && di.isBatchFieldValuesQuerySupported()) {
                    Map<Field, Value> fieldValues = di.getFieldValues(type, null, fields);
                    map.putAll(fieldValues);
                } else {
                    for (Field f : fields) {
                        Value v = di.getFieldValue(null, f);
                        map.put(f, v);
                    }
                }

                // preloadCurrentTypes runs whenever batching is supported, even if this request
                // took the single-field path.
                if (di.isBatchFieldValuesQuerySupported()) {
                    vm.preloadCurrentTypes(map.values());
                }
                PacketStream respStream =
                        ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
                // Values are written by looking up each field in request order, so the reply
                // matches the order of the field IDs the debugger sent.
                respStream.writeInt(fields.size());
                for (Field f : fields) {
                    Value v = map.get(f);
                    respStream.writeValue(v);
                }
                return respStream.commit();
            }
        }
        return null;
    }

    /**
     * Every handler resolves class IDs through this one call to vm.
     */
    private ReferenceTypeImpl resolveReferenceTypeByID(long classID) {
        return vm.resolveReferenceTypeByID(classID);
    }

    /**
     * Breadth-first search for fieldRef. The queue starts with refType; a class adds its
     * superclass and then its interfaces, and an interface adds its superinterfaces. The first
     * field that passes filter is returned, or null if none does. A field rejected by filter does
     * not end the search, so a match further up the hierarchy can still be found.
     */
    static Field findField(ReferenceTypeImpl refType, long fieldRef, Predicate<Field> filter) {
        Field field = null;
        LinkedList<ReferenceType> types = new LinkedList<>();
        types.offer(refType);
        while (field == null && !types.isEmpty()) {
            ReferenceTypeImpl cl = (ReferenceTypeImpl) types.pop();
            try {
                // An IllegalArgumentException from getFieldMirror counts as a miss, and the search
                // continues with the supertypes.
                field = cl.getFieldMirror(fieldRef);
                if (field != null) {
                    if (!filter.test(field)) {
                        field = null;
                    }
                }
            } catch (IllegalArgumentException e) {
                // Field is not found
            }
            if (cl instanceof ClassTypeImpl) {
                ClassType superclass = ((ClassTypeImpl) cl).superclass();
                if (superclass != null) {
                    types.offer(((ClassTypeImpl) cl).superclass());
                }
                types.addAll(((ClassTypeImpl) cl).interfaces());
            } else if (cl instanceof InterfaceTypeImpl) {
                types.addAll(((InterfaceTypeImpl) cl).interfaces());
            }
        }
        return field;
    }

    /**
     * Lists fields, leaving out those whose names follow RebelConventions, plus a serialVersionUID
     * that the agent generated (marked by a _jr$$SID field, before or after it); descriptors and
     * generic signatures are rewritten by TypeUtil.
     */
    private Packet interceptFieldsWithGenericCommand(Packet packet) {
        if (!Configuration.getInstance().handleFields()) {
            return null;
        }
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ReferenceTypeImpl refType = resolveReferenceTypeByID(classRef);
        // use the current version of the type
        refType = ((ReferenceTypeImpl) vm.getCurrentType(refType));
        // The fields of the current type are walked in order, and that order decides how a
        // serialVersionUID near _jr$$SID is handled below.
        List<Field> fields = refType.fields();
        List<Field> result = new ArrayList<>(fields.size());

        // i counts only entries already added to result, so svuidIndex is a position in result,
        // not in fields.
        int i = 0;
        boolean generatedSVUID = false;
        int svuidIndex = -1;
        for (Field f : fields) {
            // After _jr$$SID has been seen, a later serialVersionUID is skipped at once; an
            // earlier one is only recorded here. For example, [a, serialVersionUID, _jr$$SID]
            // records index 1 and removes it after the loop, while [_jr$$SID, serialVersionUID]
            // skips it inside the loop.
            if ("_jr$$SID".equals(f.name())) {
                generatedSVUID = true;
            }
            if (RebelConventions.isRebelMethodName(f.name())) {
                continue;
            } else if ("serialVersionUID".equals(f.name())) {
                if (generatedSVUID) {
                    continue;
                } else {
                    svuidIndex = i;
                }
            }

            i++;
            result.add(f);
        }
        // A serialVersionUID seen before _jr$$SID is removed once _jr$$SID has turned up.
        if (svuidIndex != -1 && generatedSVUID) {
            // svuidIndex is an int, so this is List.remove(int), which removes by position, not by
            // object.
            result.remove(svuidIndex);
        }

        PacketStream respStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        // Each entry holds the field ID, the name, the descriptor and generic signature (both
        // passed through TypeUtil, with an empty string when there is no generic signature), then
        // the modifier bits.
        respStream.writeInt(result.size());
        for (Field field : result) {
            FieldImpl fieldImpl = (FieldImpl) field;
            respStream.writeFieldRef(fieldImpl.ref());
            respStream.writeString(fieldImpl.name());
            respStream.writeString(TypeUtil.fixTypeDesc(fieldImpl.signature()));
            respStream.writeString(fieldImpl.genericSignature() != null ? TypeUtil.fixGenericSig(fieldImpl.genericSignature(), false) : "");
            respStream.writeInt(fieldImpl.modifiers());
        }
        return respStream.commit();
    }

    /**
     * Lists the current type's methods, leaving out those whose names RebelConventions flags and
     * those isSyntheticConstructor matches. Returns null when method handling is configured off.
     */
    private Packet interceptMethodsWithGenericCommand(Packet packet) {
        if (!Configuration.getInstance().handleMethods()) {
            return null;
        }
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ReferenceTypeImpl refType = resolveReferenceTypeByID(classRef);
        // use the current version of the type
        refType = ((ReferenceTypeImpl) vm.getCurrentType(refType));

        List<Method> methods = refType.methods();
        List<Method> result = new ArrayList<>(methods.size());
        for (Method m : methods) {
            if (RebelConventions.isRebelMethodName(m.name())) {
                continue;
            } else if (isSyntheticConstructor(m)) {
                continue;
            } else {
                result.add(m);
            }
        }
        PacketStream respStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        respStream.writeInt(result.size());
        // Unlike the field list, names and signatures are written as the VM reports them; a
        // missing generic signature is sent as an empty string.
        for (Method m : result) {
            MethodImpl mi = (MethodImpl) m;
            respStream.writeMethodRef(mi.ref());
            respStream.writeString(m.name());
            respStream.writeString(m.signature());
            respStream.writeString(((MethodImpl) m).genericSignature() != null ? ((MethodImpl) m).genericSignature() : "");
            respStream.writeInt(mi.modifiers());
        }
        return respStream.commit();
    }

    /**
     * Returns true only for a synthetic constructor with exactly one argument whose type name
     * vm.isGriffinObject accepts. A synthetic constructor with two arguments returns false before
     * any type is checked.
     */
    private boolean isSyntheticConstructor(Method m) {
        if (RebelConventions.isConstructor(m.name()) && m.isSynthetic()) {
            List<String> args = m.argumentTypeNames();
            if (args.size() != 1) {
                return false;
            }
            for (String s : args) {
                if (vm.isGriffinObject(s)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Rewrites both the descriptor and the generic signature of the current type through TypeUtil.
     * A missing generic signature becomes an empty string, as in the field list.
     */
    private Packet interceptSignatureWithGenericCommand(Packet packet) {
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ReferenceTypeImpl refType = resolveReferenceTypeByID(classRef);
        // use the current version of the type
        refType = ((ReferenceTypeImpl) vm.getCurrentType(refType));
        String fixedSignature = TypeUtil.fixTypeDesc(refType.signature());
        String fixedGenericSignature = refType.genericSignature() != null ? TypeUtil.fixGenericSig(refType.genericSignature(), false) : "";

        PacketStream responsePacketStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        responsePacketStream.writeString(fixedSignature);
        responsePacketStream.writeString(fixedGenericSignature);
        return responsePacketStream.commit();
    }

    /**
     * Reports the current type's interfaces after VmUtil.filterGriffinMarker has removed entries.
     * The reply is the count followed by one class reference for each interface.
     */
    private Packet interceptInterfacesCommand(Packet packet) {
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ReferenceTypeImpl refType = resolveReferenceTypeByID(classRef);
        // use the current version of the type
        refType = ((ReferenceTypeImpl) vm.getCurrentType(refType));
        List<InterfaceType> interfaces = refType.getInterfaces();
        List<InterfaceType> filteredIntfs = VmUtil.filterGriffinMarker(vm, interfaces);

        PacketStream respStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        respStream.writeInt(filteredIntfs.size());
        for (InterfaceType intf : filteredIntfs) {
            respStream.writeClassRef(((ReferenceTypeImpl) intf).ref());
        }
        return respStream.commit();
    }

    /**
     * Replies with the modifier bits of the current type rather than those of the version named in
     * the request.
     */
    private Packet interceptModifiersCommand(Packet packet) {
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ReferenceTypeImpl refType = resolveReferenceTypeByID(classRef);
        // use the current version of the type
        refType = ((ReferenceTypeImpl) vm.getCurrentType(refType));

        PacketStream respStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        respStream.writeInt(refType.modifiers());
        return respStream.commit();
    }

    /**
     * Replies with the Class object ID of the current type rather than that of the version named
     * in the request.
     */
    private Packet interceptClassObjectCommand(Packet packet) {
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ReferenceTypeImpl refType = resolveReferenceTypeByID(classRef);
        // use the current version of the type
        refType = ((ReferenceTypeImpl) vm.getCurrentType(refType));
        ClassObjectReference classObjectRef = refType.classObject();

        PacketStream respStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
        respStream.writeObjectRef(classObjectRef.uniqueID());
        return respStream.commit();
    }

    /**
     * Replies with the current type's source debug extension. If it has none, the
     * AbsentInformationException becomes a JDWP ABSENT_INFORMATION error reply.
     */
    private Packet interceptSourceDebugExtensionCommand(Packet packet) {
        PacketStream cmdPacketStream =
                new PacketStream(vm.getVirtualMachine(), packet);
        long classRef = cmdPacketStream.readClassRef();
        ReferenceTypeImpl refType = resolveReferenceTypeByID(classRef);
        // use the current version of the type
        refType = ((ReferenceTypeImpl) vm.getCurrentType(refType));
        try {
            String sourceDebugExtension = refType.sourceDebugExtension();

            PacketStream respStream =
                    ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
            respStream.writeString(sourceDebugExtension);
            return respStream.commit();
        } catch (AbsentInformationException e) {
            return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.ABSENT_INFORMATION);
        }
    }

    /**
     * Only Signature replies are changed; every other reply is forwarded as it came from the VM.
     */
    @Override
    public Packet interceptResponse(Packet requestPacket, Packet responsePacket, Map<String, Object> context) {
        Packet forwardPacket = responsePacket;
        switch (requestPacket.cmd) {
            case JDWP.ReferenceType.Cmd.Signature: {
                forwardPacket = interceptSignature(requestPacket, responsePacket);
                break;
            }
            default:
                break;
        }
        return forwardPacket;
    }

    /**
     * Parses the VM's Signature reply, passes the signature through TypeUtil.fixTypeDesc and
     * builds from responsePacket a new reply that carries only that string.
     */
    private Packet interceptSignature(Packet requestPacket, Packet responsePacket) {
        VirtualMachineImpl virtualMachineImpl = vm.getVirtualMachine();
        JDWP.ReferenceType.Signature signatureJdwp = new JDWP.ReferenceType.Signature(virtualMachineImpl,
                new PacketStream(virtualMachineImpl, responsePacket));
        String fixedSignature = TypeUtil.fixTypeDesc(signatureJdwp.signature);
        PacketStream responsePacketStream =
                ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), responsePacket);
        responsePacketStream.writeString(fixedSignature);
        return responsePacketStream.commit();
    }

}
