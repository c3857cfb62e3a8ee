/*
 * Intercepts JDWP ObjectReference commands so that field reads, field writes and method
 * invocations on objects of reloaded classes are answered against the current version of their
 * type. interceptCommand sends GetValues, SetValues and InvokeMethod packets to handlers. Each
 * handler parses the command with a PacketStream and resolves IDs through the shared
 * VirtualMachineCustomization. Where configured, it routes the work through its
 * DebuggerIntegration. Each handler returns either a reply or error packet built by ZTJdwpHelper,
 * or null for commands it does not answer.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.ClassType;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZTObjectReferenceInterceptor implements ZTCommandInterceptor {

  private static final Logger log = Logger.getLogger(ZTObjectReferenceInterceptor.class.getSimpleName());

  /**
   * Source of the mirrored virtual machine, the reload state, current-type lookups and the
   * DebuggerIntegration used by every handler.
   */
  private final VirtualMachineCustomization vm;

  public ZTObjectReferenceInterceptor(VirtualMachineCustomization vm) {
    this.vm = vm;
  }

  /**
   * Any command other than the three ObjectReference commands yields null, as does a handler that
   * declines the packet; the context map is not read here.
   */
  @Override
  public Packet interceptCommand(Packet packet, Map<String, Object> context) {
    Packet responsePacket = null;

    switch (packet.cmd) {
      case JDWP.ObjectReference.GetValues.COMMAND:
        responsePacket = interceptGetValuesCommand(packet);
        break;
      case JDWP.ObjectReference.SetValues.COMMAND:
        responsePacket = interceptSetValuesCommand(packet);
        break;
      case JDWP.ObjectReference.InvokeMethod.COMMAND:
        responsePacket = interceptInvokeMethodCommand(packet);
        break;
    }

    return responsePacket;
  }

  private Packet interceptGetValuesCommand(Packet packet) {
    // GetValues is answered here only when field handling is configured and a reload has happened;
    // otherwise null is returned.
    if (!Configuration.getInstance().handleFields() || !vm.hasReloaded()) {
      return null;
    }

    PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
    long objectID = cmdPacketStream.readObjectRef();
    ObjectReferenceImpl objectRef = vm.getVirtualMachine().objectMirror(objectID);
    ReferenceTypeImpl type = (ReferenceTypeImpl) objectRef.referenceType();

    // Objects of non-reloadable types skip this block and get null from the end of the method.
    if (vm.isReloadableType(type)) {
      // Field IDs from the debugger are resolved on the current version of the type rather than
      // the object's raw type.
      type = (ReferenceTypeImpl) vm.getCurrentType(type);

      int numFields = cmdPacketStream.readInt();
      List<com.talnolio.api.jdi.Field> fields = new ArrayList<com.talnolio.api.jdi.Field>(numFields);

      for (int i = 0; i < numFields; i++) {
        long fieldID = cmdPacketStream.readFieldRef();
        Field field = findField(type, fieldID);
        fields.add(field);
      }

      Map<Field, Value> map = new HashMap<Field, Value>();
      DebuggerIntegration di = vm.getDebuggerIntegration();
      // A single field always uses getFieldValue; for example three fields with batch support make
      // one getFieldValues call, while three fields without it make three separate calls.
      boolean skipBatch = fields.size() == 1;
      if (!skipBatch && di.isBatchFieldValuesQuerySupported()) {
        Map<Field, Value> fieldValues = di.getFieldValues(type, objectRef, fields);
        map.putAll(fieldValues);
      } else {
        for (Field f : fields) {
          Value v = di.getFieldValue(objectRef, f);
          map.put(f, v);
        }
      }

      // Current types for the returned values are preloaded only when batch queries are supported,
      // whichever path fetched them.
      if (di.isBatchFieldValuesQuerySupported()) {
        vm.preloadCurrentTypes(map.values());
      }

      PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
      // Reply layout is the count followed by one tagged value per requested field, in request
      // order; a field listed twice maps to the same map entry and is written twice.
      respStream.writeInt(fields.size());

      for (com.talnolio.api.jdi.Field f : fields) {
        Value v = map.get(f);
        respStream.writeValue(v);
      }

      return respStream.commit();

    }

    return null;
  }

  /**
   * Resolves an instance field ID via ZTReferenceTypeInterceptor, logging and returning null for
   * types that are not ClassTypeImpl.
   */
  private static Field findField(ReferenceTypeImpl referenceType, long fieldRef) {
    if (!(referenceType instanceof ClassTypeImpl)) {
      log.error(new IllegalStateException("referenceType is not a ClassTypeImpl"));
      return null;
    }

    return ZTReferenceTypeInterceptor.findField(referenceType, fieldRef, f -> !f.isStatic());
  }

  private Packet interceptInvokeMethodCommand(final Packet packet) {
    PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
    final ObjectReferenceImpl objectRef = cmdPacketStream.readObjectReference();
    final ThreadReferenceImpl threadRef = cmdPacketStream.readThreadReference();
    ClassTypeImpl rawClassType = vm.getVirtualMachine().classType(cmdPacketStream.readClassRef());
    // The method ID is looked up on the current version of the class, so findMethod searches the
    // redefined hierarchy.
    final ClassTypeImpl classType = (ClassTypeImpl) vm.getCurrentType(rawClassType);
    long methodRef = cmdPacketStream.readMethodRef();

    final Method method = findMethod(classType, methodRef);
    if (method == null) {
      log.error(new IllegalStateException("Could not find method " + methodRef));
      return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
    }

    int numArguments = cmdPacketStream.readInt();

    final List<Value> arguments = new ArrayList<Value>();
    for (int i = 0; i < numArguments; i++) {
      arguments.add(cmdPacketStream.readValue());
    }

    int options = cmdPacketStream.readInt();

    // The callback chooses among three routes: a replacement method known to the integration, an
    // integration invoke when handleMethods is configured, or a plain JDI invoke on the object.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(vm, Value.class, new JRWrappedCall.Call<Value>() {
      @Override
      public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod,
          List<? extends Value> args, int opts) throws InvalidTypeException, ClassNotLoadedException,
          IncompatibleThreadStateException, InvocationException {
        ReferenceType targetType = jrMethod.declaringType();
        DebuggerIntegration di = vm.getDebuggerIntegration();
        if (di != null && di.hasReplacement(targetMethod)) {
          return di.invokeReplacedMethod(t, targetType, objectRef, jrMethod.name(), jrMethod.signature(),
              args, opts);
        } else if (di != null
            && invokeWithDebuggerIntegration(targetMethod.declaringType())) {
          return di.invokeMethod(t, targetType, objectRef, jrMethod.name(), jrMethod.signature(), args,
              opts);
        } else {
          return objectRef.invokeMethod(t, targetMethod, args, opts);
        }
      }
    });

    // Stays INTERNAL unless the thread is in an incompatible state, which maps to INVALID_THREAD.
    int errorCode = JDWP.Error.INTERNAL;

    try {
      Value result = wrapped.invoke(threadRef, method, arguments, options);

      PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet);
      respStream.writeValue(result);
      // tag 'L' (object) followed by a null exception reference
      respStream.writeByte(TagConstants.OBJECT);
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
   * Breadth-first search from the class through superclasses and superinterfaces. The first
   * non-static, non-abstract method mirror matching the ID wins, so an abstract interface
   * declaration is passed over in favour of a concrete implementation found later.
   */
  private static Method findMethod(ClassTypeImpl classType, long methodRef) {
    Method method = null;
    LinkedList<com.talnolio.api.jdi.ReferenceType> types = new LinkedList<com.talnolio.api.jdi.ReferenceType>();
    types.offer(classType);

    while (method == null && !types.isEmpty()) {
      ReferenceTypeImpl cl = (ReferenceTypeImpl) types.pop();

      try {
        // An IllegalArgumentException here is treated as the ID not belonging to this type, and
        // the search continues with its supertypes.
        method = cl.getMethodMirror(methodRef);
        if (method != null && (method.isStatic() || method.isAbstract())) {
          method = null;
        }
      } catch (IllegalArgumentException iae) {
        // ignore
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

    return method;
  }

  /**
   * Depends only on the handleMethods setting; the declaring type argument does not affect the
   * result.
   */
  private boolean invokeWithDebuggerIntegration(ReferenceType declaringType) {
    if (!Configuration.getInstance().handleMethods()) {
      return false;
    }

    return true;
  }

  /**
   * Parses and applies a SetValues command, replying with an empty packet on success or an
   * INTERNAL error packet when a field type is not loaded or a value has the wrong type.
   */
  private Packet interceptSetValuesCommand(Packet packet) {
    PacketStream cmdPacketStream = new PacketStream(vm.getVirtualMachine(), packet);
    ObjectReferenceImpl objectRef = cmdPacketStream.readObjectReference();

    int numFields = cmdPacketStream.readInt();
    Field[] fields = new Field[numFields];
    Value[] values = new Value[numFields];

    // Every value is parsed before any field is set, so a parse failure leaves the object
    // untouched. Field IDs are looked up on the current version of the object's type, as in
    // GetValues.
    try {
      for (int i = 0; i < numFields; i++) {
        long fieldRef = cmdPacketStream.readFieldRef();
        fields[i] = findField((ReferenceTypeImpl) vm.getCurrentType(objectRef.referenceType()), fieldRef);

        // SetValues carries untagged values, so the tag is derived from the field's JNI signature;
        // for example an int field with signature "I" yields the int tag, which tells
        // readUntaggedValue how many bytes to read.
        byte jdwpTag = new JNITypeParser(fields[i].type().signature()).jdwpTag();
        values[i] = cmdPacketStream.readUntaggedValue(jdwpTag);
      }
    } catch (ClassNotLoadedException e) {
      log.error(e);
      return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
    }

    try {
      for (int i = 0; i < numFields; i++) {
        // Fields are set in request order; an exception stops the loop, so fields before the
        // failing one keep their new values.
        doSetValue(objectRef, fields[i], values[i]);
      }
    } catch (ClassNotLoadedException | InvalidTypeException e) {
      log.error(e);
      return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
    }

    return ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), packet).commit();
  }

  /**
   * Writes one field through the integration when changeFields allows it, otherwise through the
   * plain JDI setValue.
   */
  private void doSetValue(ObjectReferenceImpl objectRef, Field field, Value value) throws ClassNotLoadedException, InvalidTypeException {
    DebuggerIntegration di = vm.getDebuggerIntegration();
    if (di != null && changeFields(objectRef.referenceType())) {
      di.setFieldValue(objectRef, field, value);
    } else {
      objectRef.setValue(field, value);
    }
  }

  /**
   * True only when field handling is configured, the type is reloadable and a reload has already
   * happened.
   */
  private boolean changeFields(ReferenceType type) {
    return Configuration.getInstance().handleFields() && vm.isReloadableType(type) && vm.hasReloaded();
  }

}
