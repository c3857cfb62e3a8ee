/*
 * Connects a JDI debugger session to a helper class loaded in the debuggee and calls that helper's
 * static methods remotely. The helper is used to map classes to their reloaded versions, to read
 * and write fields, to invoke methods with boxed arguments and to convert array elements.
 * tryAttach calls a factory's attach method and, when it returns a Class, builds an instance
 * around the reflected helper type and the attaching thread, which then serves as the control
 * thread. Each remote call goes through an invoker that resolves a Method by name and descriptor,
 * takes a lock for calls on the control thread, and ends in invokeDebuggerMethod, where watchdog
 * tasks resume threads that may block the call. Mirrors created along the way are kept from
 * garbage collection in a CollectionContext that each caller releases in a finally block.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.AbsentInformationException;
import com.talnolio.api.jdi.ArrayReference;
import com.talnolio.api.jdi.ArrayType;
import com.talnolio.api.jdi.BooleanValue;
import com.talnolio.api.jdi.ByteValue;
import com.talnolio.api.jdi.CharValue;
import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.ClassObjectReference;
import com.talnolio.api.jdi.ClassType;
import com.talnolio.api.jdi.DoubleValue;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.FloatValue;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.IntegerValue;
import com.talnolio.api.jdi.InternalException;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.InvocationException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.LongValue;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ObjectCollectedException;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ShortValue;
import com.talnolio.api.jdi.StackFrame;
import com.talnolio.api.jdi.StringReference;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.VMDisconnectedException;
import com.talnolio.api.jdi.Value;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.VoidValue;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.objectweb.asm.Type;

/**
 * Wraps one attached helper type and the thread used to call it; doAttach builds an instance once
 * the factory returns the helper's Class.
 */
public class DebuggerIntegration {

  private static final Logger log = Logger.getLogger("di");

  /**
   * Sent as the first two int arguments of the factory's attach call, ahead of the IDE
   * identification.
   */
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_VERSION = 0;

  /**
   * Runs the watchdog tasks that resume threads blocking the debugger control thread.
   */
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  /**
   * Underlying JDI VM taken from jrvm; used for mirrors, thread listing and class lookup.
   */
  private final VirtualMachine vm;
  private final VirtualMachineCustomization jrvm;
  /**
   * Helper type whose static methods getInvoker resolves by name plus descriptor; every
   * SilentDebuggerInvoker invokes on this class.
   */
  private final ClassType debuggerIntegrationType;
  /**
   * Default target of every invoke() call that names no thread; invokeOnThread refuses to call on
   * it while its suspend count is 0.
   */
  private final ThreadReference diControlThread;
  /**
   * True when the helper declares checkAndReload(Class[]), so checkAndReload can send all types in
   * one call instead of one call per type.
   */
  private final boolean hasCheckAndReloadArray;
  /**
   * Tri-state cache: null means the helper has not yet been checked for getMultipleFieldValues.
   */
  private Boolean batchFieldValuesQuerySupported;
  /**
   * Cached helper answer; null until isBeforeReload first gets a value, and clearCachedData sets
   * it back to null.
   */
  private Boolean beforeReload;
  private final ArrayIntegration arrayIntegration;

  /**
   * Held by the Java thread invoking on the control thread for as long as that invocation runs;
   * being reentrant, it lets invokeMethod lock and then lock again inside invokeOnThread on the
   * same Java thread.
   */
  private final ReentrantLock diControlThreadLocker = new ReentrantLock();
  /**
   * Counts invocations on the control thread; the shown code only ever increments it.
   */
  private volatile int invokeCount = 0;

  /**
   * The fields are assigned first because initReplacementMethods and the ArrayIntegration
   * constructor already invoke helper methods on diControlThread through debuggerIntegrationType.
   */
  public DebuggerIntegration(VirtualMachineCustomization jrvm, ClassType type, ThreadReference diControlThread) {
    this.debuggerIntegrationType = type;
    this.diControlThread = diControlThread;
    this.jrvm = jrvm;
    jrvm.setDebuggerThread(diControlThread);
    vm = jrvm.getVirtualMachine();

    // A null result only means the array overload is absent; checkAndReload then uses the
    // single-Class variant.
    Method m = debuggerIntegrationType.concreteMethodByName("checkAndReload", "([Ljava/lang/Class;)V");
    hasCheckAndReloadArray = m != null;
    // Reads the helper's original/replacement class pairs now, so hasReplacement and
    // invokeReplacedMethod can answer from the local map.
    initReplacementMethods();
    arrayIntegration = new ArrayIntegration(getObjectArrayType());
  }

  /**
   * attachCompleted runs in the finally block, so it is called once per attempt whether doAttach
   * succeeds, returns FAILURE or throws.
   */
  public static void tryAttach(VirtualMachineCustomization vm, ClassType factoryType, ThreadReference tr) {
    if (log.isEnabled()) {
      log.log("debugger control thread suspended " + tr.suspendCount());
    }

    try {
      AttachStatus attachStatus = doAttach(vm, factoryType, tr);
      if (log.isEnabled()) {
        log.log("attach result = " + attachStatus);
      }
    } finally {
      vm.attachCompleted();
    }
  }

  /**
   * Only used for the log line in tryAttach; callers receive no result.
   */
  private enum AttachStatus {
    SUCCESS, FAILURE
  }

  /**
   * Prefers attach(int, int, long), which takes the IDE code, and falls back to attach(int, int,
   * String) with the identification text. Only a ClassObjectReference result counts as success; a
   * null or any other result, or any exception, gives FAILURE.
   */
  private static AttachStatus doAttach(VirtualMachineCustomization vm, ClassType factoryType, ThreadReference thread) {
    long ideCode = Configuration.getInstance().ideIdentificationAsCode();
    String ideIdentification = Configuration.getInstance().ideIdentification();
    if (log.isEnabled()) {
      log.log("Attaching major=" + MAJOR_VERSION + ", minor=" + MINOR_VERSION + " with IDE code '0x" + Long.toHexString(ideCode).toUpperCase() + "' and description '" +
          ideIdentification + "'.");
    }

    VirtualMachine underlyingVm = vm.getVirtualMachine();
    // Keeps the identification string mirror from being collected until the attach call has
    // returned.
    CollectionContext cc = new CollectionContext();
    try {
      List<Value> arguments = new ArrayList<Value>();
      arguments.add(underlyingVm.mirrorOf(MAJOR_VERSION));
      arguments.add(underlyingVm.mirrorOf(MINOR_VERSION));
      Method methodWithIDEIdentifierAsLong = factoryType.concreteMethodByName("attach", "(IIJ)Ljava/lang/Object;");
      Method methodToCall;
      if (methodWithIDEIdentifierAsLong == null) {
        // Created only for the String overload; the long overload needs no debuggee object.
        StringReference ideIdentificationRef = createString(vm, cc, ideIdentification);
        Method deprecatedMethodWithIDEIdentifierAsString = factoryType.concreteMethodByName("attach", "(IILjava/lang/String;)Ljava/lang/Object;");

        methodToCall = deprecatedMethodWithIDEIdentifierAsString;
        arguments.add(ideIdentificationRef);
      } else {
        methodToCall = methodWithIDEIdentifierAsLong;
        arguments.add(underlyingVm.mirrorOf(Configuration.getInstance().ideIdentificationAsCode()));
      }

      if (log.isEnabled()) {
        log.log("invoke attach on " + thread.name() + " " + thread.suspendCount());
      }
      // The attaching thread is passed as both debugger thread and target, so the
      // contended-monitor watchdog in invokeDebuggerMethod applies to this call.
      Value result = invokeDebuggerMethod(underlyingVm, thread, thread, factoryType, methodToCall, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
      if (result instanceof ClassObjectReference) {
        // On a reattach the existing integration stays in place and the returned Class is not
        // used.
        if (vm.isDebuggerIntegrationSet()) {
          if (log.isEnabled()) {
            log.log("debugger reattached");
          }
          return AttachStatus.SUCCESS;
        } else {
          // The attach result is the helper's Class object, and its reflected type becomes
          // debuggerIntegrationType.
          ClassType type = (ClassType) ((ClassObjectReference) result).reflectedType();
          DebuggerIntegration di = new DebuggerIntegration(vm, type, thread);
          // The three class lists are read through the new instance's helper calls and handed to
          // vm before attachSuccess publishes the instance.
          vm.setGriffinMarker(di.getGriffinMarkerClass());
          vm.setGriffinObject(di.getGriffinObjectClass());
          vm.setGriffinStackTraceClasses(di.getGriffinStackTraceClasses());
          vm.attachSuccess(di);
          return AttachStatus.SUCCESS;
        }
      }
    } catch (Exception e) {
      if (log.isEnabled()) {
        log.log("Failed to attach.");
        log.error(e);
      }
    } finally {
      // Releasing re-enables collection of the string mirror; a disconnect during release is
      // swallowed so the computed status is still returned.
      try {
        cc.release();
      } catch (VMDisconnectedException e) {
        // suppress
      }
    }

    return AttachStatus.FAILURE;
  }

  /**
   * Instance form that times the static helper and uses this instance's jrvm.
   */
  private StringReference createString(CollectionContext cc, String s) {
    StopWatch sw = StopWatchImpl.create("DI#createString");
    try {
      return createString(jrvm, cc, s);
    } finally {
      sw.stop();
    }
  }

  /**
   * The loop repeats until a string mirror survives long enough to be pinned: if the new string is
   * collected before disableCollection, ObjectCollectedException is caught and a fresh mirror is
   * made. There is no bound on retries; other exceptions propagate.
   */
  private static StringReference createString(VirtualMachineCustomization jrvm, CollectionContext cc, String s) {
    VirtualMachine vm = jrvm.getVirtualMachine();
    while (true) {
      try {
        StringReference sr = vm.mirrorOf(s);
        disableCollection(jrvm, cc, sr);
        return sr;
      } catch (ObjectCollectedException e) {
        // keep trying
      }
    }
  }

  /**
   * Pins the reference through this instance's jrvm.
   */
  private void disableCollection(CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
    disableCollection(jrvm, cc, or);
  }

  /**
   * When the VM cannot disable GC, the reference is neither pinned nor added to cc, so cc.release
   * will not re-enable it.
   */
  private static void disableCollection(VirtualMachineCustomization vm, CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
    StopWatch sw = StopWatchImpl.create("DI#disableCollection");
    try {
      if (!vm.canDisableGC()) {
        return;
      }
      or.disableCollection();
      cc.add(or);
    } finally {
      sw.stop();
    }
  }

  /**
   * Records the references pinned during one operation so one release call can re-enable all of
   * them; the HashSet means a reference added twice is re-enabled once. Each caller creates its
   * own context, and the set is not synchronized.
   */
  private static class CollectionContext {
    Set<ObjectReference> collectionDisabled = new HashSet<ObjectReference>();

    void add(ObjectReference or) {
      collectionDisabled.add(or);
    }

    /**
     * Re-enables collection of each recorded reference; the set is not cleared.
     */
    void release() {
      for (ObjectReference or : collectionDisabled) {
        or.enableCollection();
      }
    }
  }

  private ThreadReference getDebuggerThread() {
    return diControlThread;
  }

  public int getInvokeCount() {
    return invokeCount;
  }

  /**
   * Sends klass's Class object to the helper's getCurrentClass; the result is null when the helper
   * returns null. If the helper lacks the method, di is null and the call fails with a
   * NullPointerException.
   */
  public ReferenceType getCurrentClass(ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("getCurrentClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    return readClassType(invokeSuspendingEventsSuppressed(di, klass.classObject()));
  }

  /**
   * Suspending events are disabled for the duration of the call and re-enabled in finally, even
   * when the invocation throws.
   */
  private Value invokeSuspendingEventsSuppressed(SilentDebuggerInvoker di, Value... arguments) {
    jrvm.disableSuspendingEvents();
    try {
      return di.invoke(arguments);
    } finally {
      jrvm.enableSuspendingEvents();
    }
  }

  /**
   * Batch form of getCurrentClass. It copies the Class objects into a pinned Class[] in the
   * debuggee, calls the helper once, pins the returned array and pairs input and output by
   * position, stopping at the shorter list. Example: input [A, B] and output [A2, B] give {A→A2,
   * B→B}. Any exception, including a missing helper method, is logged and yields an empty map.
   */
  public Map<ReferenceType, ReferenceType> getCurrentClasses(List<ReferenceType> classes) {
    StopWatch sw = StopWatchImpl.create("DI#getCurrentClasses");
    CollectionContext cc = new CollectionContext();
    try {
      List<ClassObjectReference> classObjectRefs = classes.stream().map(ref -> ref.classObject()).collect(Collectors.toList());

      // The array is created through Class.forName on the control thread, so the control thread
      // must be suspended here.
      ArrayReference classesInArray = createArray(getDebuggerThread(), cc, Class[].class, classObjectRefs.size());
      classesInArray.setValues(classObjectRefs);

      SilentDebuggerInvoker di = getSilentInvoker("getCurrentClasses", "([Ljava/lang/Class;)[Ljava/lang/Class;");
      ArrayReference classesOutArray = (ArrayReference) di.invoke(classesInArray);
      // The result is pinned before its elements are read, so it cannot be collected between the
      // invoke and getValues.
      disableCollection(cc, classesOutArray);
      List<Value> values = classesOutArray.getValues();

      Iterator<ReferenceType> iIn = classes.iterator();
      Iterator<Value> iOut = values.iterator();

      Map<ReferenceType, ReferenceType> resultMap = new HashMap<ReferenceType, ReferenceType>();
      while (iIn.hasNext() && iOut.hasNext()) {
        ReferenceType inClassRef = iIn.next();
        ReferenceType outClassref = readClassType(iOut.next());
        resultMap.put(inClassRef, outClassref);
      }
      return resultMap;
    } catch (Exception ex) {
      if (log.isEnabled()) {
        log.error(ex);
      }
      return Collections.emptyMap();
    } finally {
      cc.release();
      sw.stop();
    }
  }

  /**
   * Returns false when the helper lacks isReloadableClass; otherwise it returns the helper's
   * boolean.
   */
  public boolean isReloadableClass(ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("isReloadableClass", "(Ljava/lang/Class;)Z");
    if (di == null) {
      return false;
    }

    BooleanValue bv = (BooleanValue) di.invoke(klass.classObject());
    return bv.booleanValue();
  }

  /**
   * Same positional pairing as getCurrentClasses, but the helper returns a boolean[] whose
   * elements arrive as BooleanValue mirrors. Example: [A, B] with result [true, false] gives
   * {A→true, B→false}. Failures yield an empty map.
   */
  public Map<ReferenceType, Boolean> isReloadableClasses(List<ReferenceType> classes) {
    StopWatch sw = StopWatchImpl.create("DI#isReloadableClasses");
    CollectionContext cc = new CollectionContext();
    try {
      List<ClassObjectReference> classObjectRefs = classes.stream().map(ref -> ref.classObject()).collect(Collectors.toList());

      ArrayReference classesInArray = createArray(getDebuggerThread(), cc, Class[].class, classObjectRefs.size());
      classesInArray.setValues(classObjectRefs);

      SilentDebuggerInvoker di = getSilentInvoker("isReloadableClasses", "([Ljava/lang/Class;)[Z");
      ArrayReference resultsArray = (ArrayReference) di.invoke(classesInArray);
      disableCollection(cc, resultsArray);
      List<Value> values = resultsArray.getValues();

      Iterator<ReferenceType> iIn = classes.iterator();
      Iterator<Value> iOut = values.iterator();

      Map<ReferenceType, Boolean> resultMap = new HashMap<ReferenceType, Boolean>();
      while (iIn.hasNext() && iOut.hasNext()) {
        ReferenceType inClassRef = iIn.next();
        boolean isReloadable = ((BooleanValue) iOut.next()).booleanValue();
        resultMap.put(inClassRef, isReloadable);
      }
      return resultMap;
    } catch (Exception ex) {
      if (log.isEnabled()) {
        log.error(ex);
      }
      return Collections.emptyMap();
    } finally {
      cc.release();
      sw.stop();
    }
  }

  /**
   * Only a value actually returned by the helper is cached; when the helper lacks isBeforeReload,
   * false is returned without caching, so the method lookup repeats on the next call.
   */
  public boolean isBeforeReload() {
    StopWatch sw = StopWatchImpl.create("DI#isBeforeReload");
    try {
      if (beforeReload != null) {
        return beforeReload;
      }

      SilentDebuggerInvoker di = getSilentInvoker("isBeforeReload", "()Z");
      if (di == null) {
        return false;
      }

      beforeReload = ((BooleanValue) di.invoke()).value();
      return beforeReload;
    } finally {
      sw.stop();
    }
  }

  /**
   * Helper's marker class; there is no null check on the invoker here, unlike the array and
   * stack-trace lookups.
   */
  private ReferenceType getGriffinMarkerClass() {
    SilentDebuggerInvoker di = getSilentInvoker("getMarkerClass", "()Ljava/lang/Class;");
    return readClassType(di.invoke());
  }

  private ReferenceType getGriffinObjectClass() {
    SilentDebuggerInvoker di = getSilentInvoker("getObjectClass", "()Ljava/lang/Class;");
    return readClassType(di.invoke());
  }

  /**
   * Null when the helper lacks getObjectArrayClass; ArrayIntegration then skips batch conversion
   * because objectArrayType is null.
   */
  private ArrayType getObjectArrayType() {
    SilentDebuggerInvoker di = getSilentInvoker("getObjectArrayClass", "()Ljava/lang/Class;");
    if (di == null) return null;
    return (ArrayType) readClassType(di.invoke());
  }

  /**
   * Three outcomes stay distinct: a missing helper method gives an empty list, a null result gives
   * null and an empty array gives an empty list. Otherwise each element is mapped through
   * readClassType in order.
   */
  private List<ReferenceType> getGriffinStackTraceClasses() {
    SilentDebuggerInvoker di = getSilentInvoker("getStackTraceClasses", "()[Ljava/lang/Class;");
    if (di == null) {
      return Collections.emptyList();
    }

    Value v = di.invoke();
    if (v == null) {
      return null;
    }
    if (((ArrayReference) v).length() == 0) {
      return Collections.emptyList();
    }

    List<ReferenceType> result = new ArrayList<ReferenceType>();
    for (Value clazz : ((ArrayReference) v).getValues()) {
      result.add(readClassType(clazz));
    }

    return result;
  }

  /**
   * Expects a Class mirror and returns the type it reflects; null passes through as null, and any
   * other value type fails the cast.
   */
  private ReferenceType readClassType(Value v) {
    if (v == null) {
      return null;
    }

    return ((ClassObjectReference) v).reflectedType();
  }

  /**
   * Original type → (name + descriptor, e.g. "foo(I)V") → static replacement method on the
   * replacement class.
   */
  private final Map<ReferenceType, Map<String, Method>> replacedMethods = new HashMap<ReferenceType, Map<String, Method>>();

  /**
   * Static methods are never reported as replaced; for instance methods the lookup uses the
   * declaring type, the name and the JDI signature.
   */
  public boolean hasReplacement(Method m) {
    if (m.isStatic()) return false;
    return getReplacement(m.declaringType(), m.name(), m.signature()) != null;
  }

  /**
   * Null when the type has no entries or the name + descriptor key is absent.
   */
  private Method getReplacement(ReferenceType rt, String name, String desc) {
    Map<String, Method> m = replacedMethods.get(rt);
    return m != null ? m.get(name + desc) : null;
  }

  /**
   * Each element from the helper is an Object[] whose first two entries are the original and the
   * replacement Class. Every public, static, non-synthetic method of the replacement whose
   * TypeUtil-derived descriptor names a method of the same name on the original is registered
   * under that key. invokeReplacedMethod passes the receiver as the first argument, ahead of the
   * original method's arguments.
   */
  private void initReplacementMethods() {
    List<Value> values = getReplacementMethods();
    if (values == null) {
      return;
    }

    for (Value v : values) {
      List<Value> data = ((ArrayReference) v).getValues();
      ReferenceType origType = readClassType(data.get(0));
      ReferenceType replacementType = readClassType(data.get(1));

      for (Method m : replacementType.methods()) {
        if (m.isStatic() && m.isPublic() && !m.isSynthetic()) {
          String name = m.name();
          String desc = m.signature();
          String origDesc = TypeUtil.removeFirstArgument(desc);

          // A replacement without a matching original method is only logged and not registered.
          if (origType.methodsByName(name, origDesc).isEmpty()) {
            log.log("Method matching replacement method '" + (name + origDesc) + "'not found from '" + origType + "'");
          } else {
            Map<String, Method> map = replacedMethods.get(origType);
            // The inner map for an original type is created on its first match.
            if (map == null) {
              map = new HashMap<String, Method>();
              replacedMethods.put(origType, map);
            }

            map.put(name + origDesc, m);
            log.log("Found replacement method '" + (name + origDesc) + "' from '" + (origType + "'"));
          }
        }
      }
    }
  }

  /**
   * Calls the static replacement on tr with the receiver prepended to the caller's arguments.
   * Callers must check hasReplacement first: for an unknown key replacement is null and building
   * the invoker fails.
   */
  public Value invokeReplacedMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject, final String methodName, final String methodDesc,
      final List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    // The replacement is a static method, so the caller's nonvirtual flag, which only concerns
    // instance dispatch, is dropped.
    options &= ~ObjectReference.INVOKE_NONVIRTUAL;
    Method replacement = getReplacement(klass, methodName, methodDesc);
    DebuggerInvoker di = new DebuggerInvoker(replacement, (ClassType) replacement.declaringType());
    List<Value> arguments = new ArrayList<Value>();
    arguments.add(thisObject);
    arguments.addAll(values);
    // The lock is taken here and again inside invokeOnThread; ReentrantLock allows both on the
    // same Java thread.
    enterInvoke(tr);
    try {
      return di.invokeOnThread(tr, arguments, options);
    } finally {
      exitInvoke(tr);
    }
  }

  /**
   * Null for a missing method or a null result, an empty list for an empty array, otherwise the
   * elements, each expected to be an Object[] pair.
   */
  private List<Value> getReplacementMethods() {
    SilentDebuggerInvoker di = getSilentInvoker("getReplacementMethods", "()[[Ljava/lang/Object;");
    if (di == null) {
      return null;
    }

    Value v = di.invoke();
    if (v == null) {
      return null;
    }
    if (((ArrayReference) v).length() == 0) {
      return Collections.emptyList();
    }

    return ((ArrayReference) v).getValues();
  }

  /**
   * Retries the invoke until the returned array is pinned; a null result returns null before
   * pinning. The array stays pinned until the caller releases cc.
   */
  private List<Value> doGetDeclaredMethods(CollectionContext cc, ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("getDeclaredMethods", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
    Value v = null;
    while (true) {
      try {
        v = di.invoke(klass.classObject());
        if (v == null) {
          return null;
        }
        ObjectReference or = (ObjectReference) v;
        disableCollection(cc, or);
        cc.add(or);
        break;
      } catch (ObjectCollectedException e) {
        // keep trying
      }
    }
    if (((ArrayReference) v).length() == 0) {
      return Collections.emptyList();
    }

    return ((ArrayReference) v).getValues();
  }

  /**
   * Rewrites the constructor descriptor's trailing V into the class signature, so the helper and
   * the unboxing step treat the result as an object. Example: "(I)V" for class Foo becomes
   * "(I)LFoo;". The receiver is null and the method name is "<init>".
   */
  public ObjectReference newInstance(ThreadReference tr,

      ReferenceType klass, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    methodDesc = methodDesc.substring(0, methodDesc.length() - 1) + klass.signature();
    return (ObjectReference) invokeMethod(tr, klass, null, "<init>", methodDesc, values, options);
  }

  /**
   * Calls the helper's invokeMethod on tr, passing the Class object, the receiver (null for
   * constructors), name and descriptor strings, and an Object[] of boxed arguments. The Object
   * result is unboxed according to the descriptor's return type; an exception thrown in the
   * debuggee surfaces as InvocationException.
   */
  public Value invokeMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject, final String methodName, final String methodDesc,
      final List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    options &= ~ObjectReference.INVOKE_NONVIRTUAL;
    // Null when the helper lacks invokeMethod.
    DebuggerInvoker di = getInvoker("invokeMethod",
        "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    CollectionContext cc = new CollectionContext();
    List<Value> arguments = new ArrayList<Value>();
    arguments.add(klass.classObject());
    arguments.add(thisObject);
    // Both strings stay pinned in cc until the finally block releases them after the call.
    StringReference nameRef = createString(cc, methodName);
    StringReference descRef = createString(cc, methodDesc);
    arguments.add(nameRef);
    arguments.add(descRef);
    // Boxing runs while the lock is held because it invokes wrapper constructors on the same
    // thread tr.
    enterInvoke(tr);
    try {
      arguments.add(_boxArguments(tr, cc, methodDesc, values));
      return _unboxReturnValue(tr, di.invokeOnThread(tr, arguments, options), methodDesc);
    } finally {
      exitInvoke(tr);
      cc.release();
    }
  }

  /**
   * Builds a pinned Object[] with one slot per declared parameter and boxes each value according
   * to its declared type. In varargs mode the last slot instead receives a new array gathering the
   * remaining values. Example: "(I[Ljava/lang/String;)V" with values [1, "a", "b"] gives slot 0 a
   * boxed Integer and slot 1 a String[2].
   */
  private ArrayReference _boxArguments(ThreadReference tr, CollectionContext cc, String methodDescriptor, List<? extends Value> values)
      throws ClassNotLoadedException, InvalidTypeException {
    Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
    ArrayReference objectArray = createArray(tr, cc, Object[].class, parameterTypes.length);

    boolean isVarArg = detectVarArgsUsage(parameterTypes, values);

    for (int i = 0; i < parameterTypes.length; i++) {
      if ((i == (parameterTypes.length - 1)) && isVarArg) {
        ArrayReference varArgArray = createVarArgValuesArray(tr, cc, values, parameterTypes);
        objectArray.setValue(i, varArgArray);
      } else {
        Type t = parameterTypes[i];
        objectArray.setValue(i, _boxValue(tr, cc, values.get(i), t));
      }
    }

    return objectArray;
  }

  private ArrayReference createVarArgValuesArray(ThreadReference tr, CollectionContext cc, List<? extends Value> values, Type[] parameterTypes)
      throws InvalidTypeException, ClassNotLoadedException {
    // Turns the internal name "[Ljava/lang/String;" into "[Ljava.lang.String;", the form
    // Class.forName accepts for array classes.
    String varArgArrayClassName = parameterTypes[parameterTypes.length - 1].getInternalName().replaceAll("/", ".");
    // Example: 3 values for 2 parameters give 3 - 2 + 1 = 2 elements; 1 value for 2 parameters
    // gives an empty array.
    ArrayReference varArgArray = createArray(tr, cc, varArgArrayClassName, values.size() - parameterTypes.length + 1);
    int i = parameterTypes.length - 1;
    int j = 0;
    // Values are stored into the array as given, without boxing.
    while (i < values.size()) {
      varArgArray.setValue(j, values.get(i));
      i++;
      j++;
    }
    return varArgArray;
  }

  /**
   * The last parameter must be an array. A count mismatch always means varargs; with equal counts,
   * varargs applies unless the last value is a non-null array whose element sort matches. Example:
   * for an int[] parameter, an int[] mirror is passed as is, while an IntegerValue or null is
   * wrapped into a one-element array. String[] and Object[] both have sort OBJECT, so they count
   * as matching.
   */
  private boolean detectVarArgsUsage(Type[] parameterTypes, List<? extends Value> values) {
    boolean isVarArg = false;
    if (parameterTypes.length > 0) {
      Type lastParameterType = parameterTypes[parameterTypes.length - 1];
      if (lastParameterType.getSort() == Type.ARRAY) {
        isVarArg = values.size() != parameterTypes.length;
        if (!isVarArg) {
          // check also that last provided parameter is not array instance
          // of the same component type
          Value matchingLastValue = values.get(parameterTypes.length - 1);
          isVarArg = matchingLastValue == null
              || ((Type.getType(matchingLastValue.type().signature()).getSort() != Type.ARRAY)
                  || (Type.getType(matchingLastValue.type().signature()).getElementType().getSort() != lastParameterType.getElementType().getSort()));
        }
      }
    }
    return isVarArg;
  }

  /**
   * Identity is checked before equals; a null thread is never the control thread.
   */
  private boolean isDIControlThread(ThreadReference tr) {
    if (tr == null) {
      return false;
    }
    return tr == diControlThread || tr.equals(diControlThread);
  }

  /**
   * The converter is chosen from the declared parameter type, not from the runtime type of the
   * value.
   */
  private ObjectReference _boxValue(ThreadReference tr, CollectionContext cc, Value v, Type t) {
    return getConverter(tr, t).box(tr, cc, v);
  }

  /**
   * A non-object result, such as null, reaches unboxValue as a null reference.
   */
  private Value _unboxReturnValue(ThreadReference tr, Value v, String methodDescriptor) {
    ObjectReference or = null;
    if (v instanceof ObjectReference) {
      or = (ObjectReference) v;
    }
    Type returnType = Type.getReturnType(methodDescriptor);
    return unboxValue(tr, or, returnType);
  }

  /**
   * A null result for a primitive return type is rejected. VoidValueConverter is not a
   * PrimitiveValueConverter, so void methods pass with null and get the void mirror.
   */
  private Value unboxValue(ThreadReference tr, ObjectReference or, Type t) {
    ValueConverter<Value> vc = getConverter(tr, t);
    if (vc instanceof PrimitiveValueConverter && or == null) {
      throw new IllegalArgumentException("Primitive value can not be null");
    }
    return vc.unbox(tr, or);
  }

  /**
   * Maps each one-character primitive descriptor to the suffix used in helper method names, e.g.
   * "I" → getFieldIntValue and getMultipleFieldIntValues. getFieldValues also uses its key set as
   * the list of primitive batches. There is no entry for "V".
   */
  private static final Map<String, String> PRIMITIVE_NAMES = new HashMap<String, String>();
  static {
    PRIMITIVE_NAMES.put("Z", "Boolean");
    PRIMITIVE_NAMES.put("C", "Char");
    PRIMITIVE_NAMES.put("B", "Byte");
    PRIMITIVE_NAMES.put("S", "Short");
    PRIMITIVE_NAMES.put("I", "Int");
    PRIMITIVE_NAMES.put("J", "Long");
    PRIMITIVE_NAMES.put("D", "Double");
    PRIMITIVE_NAMES.put("F", "Float");
  }

  /**
   * Any descriptor without an entry, e.g. "V", throws IllegalStateException.
   */
  private static String getPrimitiveFieldName(String primitive) {
    String result = PRIMITIVE_NAMES.get(primitive);
    if (result == null) {
      throw new IllegalStateException("could not find name for type " + primitive);
    }
    return result;
  }

  /**
   * A one-character signature marks a primitive and selects a typed getter: an int field calls
   * getFieldIntValue with descriptor (Class, Object, String)I. Array and object signatures are
   * longer and use getFieldValue, which returns Object. Suspending events stay disabled until the
   * call returns.
   */
  public Value getFieldValue(ObjectReference thisObject, Field field) {
    StopWatch sw = StopWatchImpl.create("DI#getFieldValue");
    jrvm.disableSuspendingEvents();
    try {
      String methodName;
      String signature;
      if (field.signature().length() == 1) {
        String s = getPrimitiveFieldName(field.signature());
        methodName = "getField" + s + "Value";
        signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)" + field.signature();
      } else {
        methodName = "getFieldValue";
        signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
      }

      return getFieldValue(thisObject, field.declaringType().classObject(), field.name(), methodName, signature);
    } finally {
      jrvm.enableSuspendingEvents();
      sw.stop();
    }
  }

  /**
   * Computed once per instance by checking whether the helper declares any method with that name,
   * whatever its descriptor.
   */
  public boolean isBatchFieldValuesQuerySupported() {
    if (batchFieldValuesQuerySupported == null) {
      List<Method> methods = debuggerIntegrationType.methodsByName("getMultipleFieldValues");
      batchFieldValuesQuerySupported = !methods.isEmpty();
      if (log.isEnabled()) {
        log.log("batchFieldValuesQuerySupported=" + batchFieldValuesQuerySupported);
      }
    }
    return batchFieldValuesQuerySupported;
  }

  /**
   * Runs one batch per primitive descriptor plus one for all reference fields, nine helper calls
   * at most, and merges their maps. getFieldValuesOfType catches its own failures and returns an
   * empty map, so a failing batch drops only its own fields.
   */
  public Map<Field, Value> getFieldValues(ReferenceType type, ObjectReference thisObject, List<? extends Field> fields) {
    StopWatch sw = StopWatchImpl.create("DI#getFieldValues");
    jrvm.disableSuspendingEvents();
    try {
      // One batch query per primitive signature and one for all object fields
      Map<Field, Value> map = new HashMap<>();
      // HashSet order is unspecified; each batch covers disjoint fields, so the merge result does
      // not depend on it.
      Set<String> filterSignatures = new HashSet<>(PRIMITIVE_NAMES.keySet());
      filterSignatures.add("Ljava/lang/Object;");
      ClassObjectReference classObjectRef = type.classObject();
      for (String filterSignature : filterSignatures) {
        Map<Field, Value> fieldValuesOfType = getFieldValuesOfType(classObjectRef, thisObject, fields, filterSignature);
        map.putAll(fieldValuesOfType);
      }
      return map;
    } catch (Exception ex) {
      return Collections.emptyMap();
    } finally {
      jrvm.enableSuspendingEvents();
      sw.stop();
    }
  }

  /**
   * Selects the fields matching filterSignature, groups them by declaring type, sends their names
   * as one string, and pairs the returned array with the fields by position. When nothing matches,
   * no remote call is made; any exception is logged and yields an empty map.
   */
  private Map<Field, Value> getFieldValuesOfType(ClassObjectReference classObjectRef, ObjectReference thisObject, List<? extends Field> fields,
      String filterSignature) {
    try {
      LinkedHashMap<ReferenceType, ArrayList<Field>> groupedFilteredFields = new LinkedHashMap<>(); // keeps a stable order
      StopWatch sw1 = StopWatchImpl.create("DI#getFieldValuesOfType#filterForSignature");
      String names;
      try {
        List<Field> filteredFields = new ArrayList<>(fields.size());
        for (Field field : fields) {
          // For the Object batch a field matches when its signature is not a primitive key, which
          // covers objects and arrays; for a primitive batch only the exact signature matches.
          if ((!PRIMITIVE_NAMES.containsKey(filterSignature) && !PRIMITIVE_NAMES.containsKey(field.signature()))
              || (PRIMITIVE_NAMES.containsKey(filterSignature) && filterSignature.equals(field.signature()))) {
            filteredFields.add(field);
          }
        }

        // Groups by declaring type in first-seen order; the merge function appends later fields to
        // the first list.
        groupedFilteredFields = filteredFields
                                    .stream()
                                    .collect(Collectors.toMap(f -> f.declaringType(), f -> new ArrayList<Field>(Arrays.asList(f)), (list1, list2) -> {
                                      list1.addAll(list2);
                                      return list1;
                                    }, LinkedHashMap::new));

        // Format: groups joined by "|", each group being the class name mapped by
        // RebelConventions.originalClassName, then "#", then its field names joined by "|".
        // Example: A with x, y and B with z gives "A#x|y|B#z".
        names = groupedFilteredFields
                    .entrySet()
                    .stream()
                    .map(e -> RebelConventions.originalClassName(e.getKey().name()) + "#"
                        + e.getValue().stream().map(f -> f.name()).collect(Collectors.joining("|")))
                    .collect(Collectors.joining("|"));
      } finally {
        sw1.stop();
      }


      if (groupedFilteredFields.isEmpty()) {
        return Collections.emptyMap();
      }

      CollectionContext cc = new CollectionContext();
      try {
        StringReference namesRef;
        StopWatch sw2 = StopWatchImpl.create("DI#getFieldValuesOfType#createRemoteArgumentObjects");
        try {
          namesRef = createString(cc, names);
        } finally {
          sw2.stop();
        }

        // The Object batch uses an empty suffix, which selects getMultipleFieldValues.
        String typeName = PRIMITIVE_NAMES.containsKey(filterSignature) ? PRIMITIVE_NAMES.get(filterSignature) : "";
        // Example: filter "I" calls getMultipleFieldIntValues with return type "[I"; the Object
        // filter calls getMultipleFieldValues returning "[Ljava/lang/Object;".
        SilentDebuggerInvoker di = getSilentInvoker("getMultipleField" + typeName + "Values", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)["
            + filterSignature);
        ArrayReference resultArrayRef = (ArrayReference) di.invoke(classObjectRef, thisObject, namesRef);

        disableCollection(cc, resultArrayRef);
        StopWatch sw3 = StopWatchImpl.create("DI#getFieldValuesOfType#processReturnValue");
        try {
          List<Value> values = resultArrayRef.getValues();

          // values come back in the same order as the names were sent
          Map<Field, Value> map = new HashMap<>();
          Iterator<Value> valuesIt = values.iterator();
          // The result is paired with the fields in the same grouped order used to build the names
          // string. If the helper returns fewer values, next() throws and the outer catch returns
          // an empty map for this batch.
          for (Map.Entry<ReferenceType, ArrayList<Field>> entry : groupedFilteredFields.entrySet()) {
            for (Field field : entry.getValue()) {
              map.put(field, valuesIt.next());
            }
          }
          return map;
        } finally {
          sw3.stop();
        }
      } finally {
        cc.release();
      }
    } catch (Exception ex) {
      if (log.isEnabled()) {
        log.error(ex);
      }
      return Collections.emptyMap();
    }
  }

  /**
   * The field name is pinned while the helper runs and released afterwards.
   */
  private Value getFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, String methodName, String signature) {
    CollectionContext cc = new CollectionContext();
    StringReference nameRef = createString(cc, name);
    try {
      return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, nameRef);
    } finally {
      cc.release();
    }
  }

  /**
   * Chooses a typed setter for primitives, e.g. a long field uses setFieldLongValue with
   * descriptor (Class, Object, String, J)V, and setFieldValue(Object) otherwise.
   */
  public void setFieldValue(ObjectReference thisObject, Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    String methodName;
    String signature;
    if (field.signature().length() == 1) {
      String s = getPrimitiveFieldName(field.signature());
      methodName = "setField" + s + "Value";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;" + field.signature() + ")V";
    } else {
      methodName = "setFieldValue";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V";
    }

    setFieldValue(thisObject, field.declaringType().classObject(), field.name(), value, methodName, signature);
  }

  /**
   * An InvalidTypeException wrapped by the silent invoker is unwrapped so the caller's checked
   * signature holds; other InvokerExceptions are rethrown as they are. The public caller ignores
   * the returned void mirror.
   */
  private Value setFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, Value value, String methodName, String signature)
      throws InvalidTypeException {
    CollectionContext cc = new CollectionContext();
    StringReference nameRef = createString(cc, name);
    try {
      return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, nameRef, value);
    } catch (InvokerException e) {
      Throwable cause = e.getCause();
      if (cause instanceof InvalidTypeException) {
        throw (InvalidTypeException) cause;
      }
      throw e;
    } finally {
      cc.release();
    }
  }

  /**
   * With the array overload, the Class[] is filled, the listed helper threads are resumed and the
   * helper is called once with suspending events disabled. Otherwise the helper is called once per
   * type, resuming those threads before each call. Array store failures become
   * IllegalStateException.
   */
  public void checkAndReload(List<ReferenceType> types) {
    if (hasCheckAndReloadArray) {
      SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "([Ljava/lang/Class;)V");
      CollectionContext cc = new CollectionContext();
      ArrayReference classArray = createArray(diControlThread, cc, Class[].class, types.size());
      try {
        int i = 0;
        for (ReferenceType rt : types) {
          classArray.setValue(i, rt.classObject());
          i++;
        }
        resumeChangeDetector();
        invokeSuspendingEventsSuppressed(di, classArray);
      } catch (ClassNotLoadedException e) {
        throw new IllegalStateException(e);
      } catch (InvalidTypeException e) {
        throw new IllegalStateException(e);
      } finally {
        cc.release();
      }
    } else {
      SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "(Ljava/lang/Class;)V");
      for (ReferenceType rt : types) {
        resumeChangeDetector();
        di.invoke(rt.classObject());
      }
    }
  }

  public ArrayIntegration getArrayIntegration() {
    return arrayIntegration;
  }

  /**
   * Returns the helper's mapped type only when it differs from rt, and rt itself when the helper
   * lacks mapInnerClass. A null result from the helper differs from rt, so null is returned.
   */
  public ReferenceType mapInnerClassType(ReferenceType rt) {
    SilentDebuggerInvoker di = getSilentInvoker("mapInnerClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    if (di != null) {
      ReferenceType mappedRT = readClassType(di.invoke(rt.classObject()));
      if (!rt.equals(mappedRT)) {
        return mappedRT;
      }
    }
    return rt;
  }

  /**
   * Under jrvm.threadLock, every thread whose name VmUtil recognises as one of the three kinds is
   * resumed until its suspend count is 0. Example: a count of 2 takes two resume calls.
   */
  private void resumeChangeDetector() {
    StopWatch sw = StopWatchImpl.create("DI#resumeChangeDetector");
    try {
      // fully resume the change detector, build info and logger threads
      synchronized (jrvm.threadLock()) {
        for (ThreadReference tr : vm.allThreads()) {
          String trName = VmUtil.getThreadName(tr);
          if (VmUtil.isRebelChangeDetectorThreadName(trName) || VmUtil.isBuildInfoThreadName(trName) || VmUtil.isRebelLoggerThreadName(trName)) {
            while (tr.suspendCount() > 0) {
              if (log.isEnabled()) {
                log.log("Will resume " + trName + " from suspend " + tr.suspendCount());
              }
              tr.resume();
            }
          }
        }
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Accepts only array classes; Object[].class.getName() gives "[Ljava.lang.Object;", the name
   * form Class.forName takes.
   */
  private ArrayReference createArray(ThreadReference tr, CollectionContext cc, Class<?> arrayClass, int size) {
    if (!arrayClass.isArray()) {
      throw new IllegalArgumentException("expected array class " + arrayClass);
    }
    return createArray(tr, cc, () -> arrayClass.getName(), size);
  }

  /**
   * String form for names built elsewhere; it must start with "[" like a JVM array class name.
   */
  private ArrayReference createArray(ThreadReference tr, CollectionContext cc, String arrayClassName, int size) {
    if (!arrayClassName.startsWith("[")) {
      throw new IllegalArgumentException("expected array class name " + arrayClassName);
    }
    return createArray(tr, cc, () -> arrayClassName, size);
  }

  /**
   * Loads the array class in the debuggee through Class.forName on tr, creates the array and pins
   * it. If the array is collected before it is pinned, the whole step repeats, calling the
   * supplier again.
   */
  private ArrayReference createArray(ThreadReference tr, CollectionContext cc, Supplier<String> classNameSupplier, int size) {
    while (true) {
      try {
        ClassObjectReference classArrayClass = classForName(tr, classNameSupplier.get());
        ArrayReference objectArray = ((ArrayType) classArrayClass.reflectedType()).newInstance(size);
        disableCollection(cc, objectArray);
        return objectArray;
      } catch (ObjectCollectedException e) {
        // try again
      }
    }
  }

  /**
   * Null when the helper lacks the method, when three attempts all hit collection, or on an
   * InvokerException; an empty list for an empty result; otherwise the reflected types in helper
   * order.
   */
  public List<ReferenceType> getAllVersionsOfClassesByName(String className) {
    SilentDebuggerInvoker di = getSilentInvoker("getAllVersionsOfClassesByName", "(Ljava/lang/String;)[Ljava/lang/Class;");
    if (di == null) {
      return null;
    }

    CollectionContext cc = new CollectionContext();
    StopWatch sw = StopWatchImpl.create("DI#getAllVersionsOfClassesByName");
    try {
      StringReference stringOnVM = createString(cc, className);
      ArrayReference classes = getArrayReferenceOfAllVersionsOfClasses(stringOnVM, di, cc);
      if (classes == null) {
        return null;
      }

      if (classes.length() == 0) {
        return Collections.emptyList();
      }

      List<ReferenceType> asReferenceType = new ArrayList<ReferenceType>();
      for (Value value : classes.getValues()) {
        asReferenceType.add(readClassType(value));
      }
      return asReferenceType;
    } catch (InvokerException e) {
      log.log("Cannot get all versions of classes from JVM");
      return null;
    } finally {
      cc.release();
      sw.stop();
    }
  }

  /**
   * Unlike the unbounded retry loops elsewhere, this stops after three collected results and
   * returns null.
   */
  private ArrayReference getArrayReferenceOfAllVersionsOfClasses(StringReference className, SilentDebuggerInvoker di, CollectionContext cc) {
    int maximumNumberOfTries = 3;
    for (int i = 0; i < maximumNumberOfTries; i++) {
      try {
        ArrayReference classes = (ArrayReference) di.invoke(className);
        disableCollection(cc, classes);
        return classes;
      } catch (ObjectCollectedException e) {
        // try again
      }
    }
    return null;
  }

  /**
   * Returns the first match only, so with the same name in several class loaders the choice
   * depends on the VM's list order; null when none is loaded.
   */
  private ClassType classByName(String name) {
    List<ReferenceType> types = vm.classesByName(name);
    if (types == null || types.isEmpty()) {
      return null;
    }
    return (ClassType) types.get(0);
  }

  /**
   * Invokes Class.forName(String) in the debuggee on tr, single-threaded, with the name pinned
   * only for the call. Any failure is wrapped in a RuntimeException.
   */
  private ClassObjectReference classForName(ThreadReference tr, String className) {
    CollectionContext cc = new CollectionContext();
    try {
      List<ReferenceType> classes = vm.classesByName(Class.class.getName());
      // java.lang.Class is loaded in every running VM, so the list has at least one element.
      ClassType classType = (ClassType) classes.get(0);
      Method forName = classType.concreteMethodByName("forName", "(Ljava/lang/String;)Ljava/lang/Class;");
      List<StringReference> arguments = new ArrayList<StringReference>();
      StringReference classNameRef = createString(cc, className);
      arguments.add(classNameRef);

      validateMethodArguments(forName);

      arguments = prepareArguments(vm, arguments);
      return (ClassObjectReference) classType.invokeMethod(tr, forName, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      cc.release();
    }
  }

  /**
   * Acts only on a VM whose name contains the marker and whose JDI implementation class is in
   * com.sun.tools.jdi; elsewhere it returns at once. argumentTypes() is used as a probe: on
   * InternalException every loaded type whose classLoader() also fails is handed to
   * VmUtil.removeReferenceType. A ClassNotLoadedException from the probe is ignored.
   */
  private void validateMethodArguments(Method method) {
    /*
     * On J9 with the com.sun.tools.jdi implementation, a failing argument type lookup
     * leads to evicting every reference type whose class loader can no longer be read.
     */
    VirtualMachine vm = method.virtualMachine();
    if (vm.name().indexOf("J9") == -1 || !vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return;
    }

    try {
      method.argumentTypes();
    } catch (InternalException e) {
      for (ReferenceType rt : vm.allClasses()) {
        try {
          rt.classLoader();
        } catch (InternalException ie) {
          if (log.isEnabled()) {
            log.log("evicting " + rt.name() + " because of " + ie);
          }
          VmUtil.removeReferenceType(rt);
        }
      }
    } catch (ClassNotLoadedException cnle) {
      // no problem
    }
  }

  /**
   * Only calls on the control thread are serialised and counted; other target threads pass through
   * without locking. Each call must be matched by exitInvoke in a finally block, because the lock
   * keeps a hold count per owner.
   */
  private void enterInvoke(ThreadReference tr) {
    StopWatch sw = StopWatchImpl.create("DI#enterInvoke");
    try {
      if (isDIControlThread(tr)) {
        diControlThreadLocker.lock();
        invokeCount++;
      }
    } finally {
      sw.stop();
    }
  }

  private void exitInvoke(ThreadReference tr) {
    if (isDIControlThread(tr)) {
      diControlThreadLocker.unlock();
    }
  }

  /**
   * True while any Java thread holds the control-thread lock, including a holder reentered several
   * times.
   */
  public boolean isInvoking() {
    return diControlThreadLocker.isLocked();
  }

  /**
   * Invoker cache keyed by name + descriptor, accessed only inside the synchronized getInvoker.
   */
  final Map<String, DebuggerInvoker> invokers = new HashMap<String, DebuggerInvoker>();
  volatile static boolean invoking = false;

  /**
   * Only methods that are found get cached; a missing method is looked up again on each call and
   * yields null.
   */
  private synchronized DebuggerInvoker getInvoker(String name, String desc) {
    StopWatch sw = StopWatchImpl.create("DI#getInvoker");
    try {
      DebuggerInvoker di = invokers.get(name + desc);
      if (di != null) {
        return di;
      }
      Method m = debuggerIntegrationType.concreteMethodByName(name, desc);
      if (m != null) {
        di = new DebuggerInvoker(m);
        invokers.put(name + desc, di);
        return di;
      }
      return null;
    } finally {
      sw.stop();
    }
  }

  /**
   * Makes a new silent wrapper per call around the cached invoker's Method.
   */
  private SilentDebuggerInvoker getSilentInvoker(String name, String desc) {
    DebuggerInvoker di = getInvoker(name, desc);
    if (di == null) {
      return null;
    }
    return new SilentDebuggerInvoker(di);
  }

  /**
   * Calls that must report debuggee exceptions: an InvocationException is returned so the caller's
   * throw passes it on as a checked exception, RuntimeExceptions are rethrown and other checked
   * exceptions are thrown as InvokerException.
   */
  class DebuggerInvoker extends AbstractDebuggerInvoker<InvocationException> {
    /**
     * An explicit class is used for replacement methods, which are declared on the replacement
     * type rather than on the helper.
     */
    DebuggerInvoker(Method method, ClassType methodClass) {
      super(method, methodClass);
    }

    DebuggerInvoker(Method method) {
      super(method, debuggerIntegrationType);
    }

    @Override
    InvocationException handleException(Exception e) {
      if (e instanceof InvocationException) {
        return (InvocationException) e;
      } else if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new InvokerException(e);
      }
    }
  }

  /**
   * Turns every failure, including an InvocationException from the debuggee, into an unchecked
   * exception, so callers need not declare checked exceptions. It always invokes on the helper
   * type.
   */
  class SilentDebuggerInvoker extends AbstractDebuggerInvoker<RuntimeException> {
    SilentDebuggerInvoker(DebuggerInvoker di) {
      super(di.method, debuggerIntegrationType);
    }

    @Override
    RuntimeException handleException(Exception e) {
      if (e instanceof RuntimeException) {
        return (RuntimeException) e;
      } else {
        return new InvokerException(e);
      }
    }
  }

  /**
   * T is the checked exception type that invokeOnThread may throw; handleException maps each
   * failure to it.
   */
  abstract class AbstractDebuggerInvoker<T extends Exception> {
    final Method method;
    final ClassType methodClass;

    AbstractDebuggerInvoker(Method method, ClassType methodClass) {
      this.method = method;
      this.methodClass = methodClass;
    }

    /**
     * Both invoke forms target the control thread with the single-threaded option.
     */
    Value invoke(Value... arguments)
        throws T {
      return invokeOnThread(diControlThread, Arrays.asList(arguments));
    }

    Value invoke(List<Value> arguments)
        throws T {
      return invokeOnThread(diControlThread, arguments);
    }

    Value invokeOnThread(ThreadReference tr, Value... arguments)
        throws T {
      return invokeOnThread(tr, Arrays.asList(arguments));
    }

    /**
     * The single-threaded option keeps the VM's other threads suspended while the method runs.
     */
    Value invokeOnThread(ThreadReference tr, List<? extends Value> arguments) throws T {
      return invokeOnThread(tr, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
    }

    /**
     * Order: log, take the lock, check the control thread is suspended, probe the argument types,
     * invoke with retries, map failures through handleException and release the lock in finally.
     */
    Value invokeOnThread(ThreadReference tr, List<? extends Value> arguments, int options)
        throws T {
      StopWatch sw = StopWatchImpl.create("DI#invokeOnThread");
      try {
        String trNameForLogging = null;
        if (log.isEnabled()) {
          trNameForLogging = isDIControlThread(tr) ? "rebel-debugger-thread" : tr.name();
          log.log(Thread.currentThread().getName() + " enter invokeOnThread " + trNameForLogging + " " + method.declaringType().name() + "#" + method.name()
              + " " + tr.suspendCount());
        }
        enterInvoke(tr);
        try {
          // A method can only be invoked on a suspended thread, so a control thread with count 0
          // is rejected before any JDI call is made.
          if (isDIControlThread(tr) && tr.suspendCount() == 0) {
            IllegalStateException ie = new IllegalStateException("debugger control thread suspend count=" + tr.suspendCount());
            if (log.isEnabled()) {
              log.error(ie);
            }
            throw ie;
          }
          // Runs the argument-type probe that may evict unreadable types before the call.
          prepareInvoke();
          try {
            return invokeInternal(tr, arguments, options);
          } catch (Exception e) {
            log.error(e);
            throw handleException(e);
          }
        } finally {
          exitInvoke(tr);
          if (log.isEnabled()) {
            log.log(Thread.currentThread().getName() + " exit invokeOnThread " + trNameForLogging + " " + method.declaringType().name() + "#"
                + method.name() + " " + tr.suspendCount() + " " + tr.isSuspended() + " " + tr.status() + " " + tr.isAtBreakpoint());
          }
        }
      } finally {
        sw.stop();
      }
    }

    private void prepareInvoke() {
      StopWatch sw = StopWatchImpl.create("DI#prepareInvoke");
      try {
        validateMethodArguments(method);
      } finally {
        sw.stop();
      }
    }

    /**
     * attempts counts down from 5 and the loop runs while it is at least 0, giving six tries with
     * a 100 ms pause after each IncompatibleThreadStateException, about half a second in total.
     * The sixth failure is rethrown; other exceptions propagate at once.
     */
    private Value invokeInternal(ThreadReference tr, List<? extends Value> arguments, int options) throws Exception {
      int attempts = 5;
      Value result = null;
      while (attempts >= 0) {
        try {
          // The control thread is passed as debuggerThread, so the contender watchdog acts only
          // when tr is the control thread.
          result = DebuggerIntegration.invokeDebuggerMethod(vm, getDebuggerThread(), tr, methodClass, method, arguments, options);
          break;
        } catch (IncompatibleThreadStateException ex) {
          if (attempts == 0) {
            throw ex;
          }

          // wait a little before retrying
          Thread.sleep(100);
        } finally {
          attempts--;
        }
      }
      return result;
    }

    abstract T handleException(Exception e);
  }

  /**
   * Carries checked JDI exceptions through code paths that only allow unchecked ones;
   * setFieldValue unwraps its cause.
   */
  static class InvokerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    InvokerException(Exception cause) {
      super(cause);
    }
  }

  /**
   * Resumes the owner of the monitor that the given thread is waiting for.
   *
   * @return false if the thread is not waiting for a monitor or the monitor has no owner
   */
  private static boolean resumeContender(ThreadReference tr) {
    // The thread is suspended while its contended monitor and the monitor's owner are read, and
    // resumed in finally, so its suspend count ends as it started. true is returned only when an
    // owner was found and resumed until it is no longer suspended.
    try {
      tr.suspend();
      ObjectReference monitor = tr.currentContendedMonitor();
      if (monitor == null) {
        return false;
      }
      ThreadReference owner = monitor.owningThread();
      if (owner == null) {
        return false;
      }

      // resume the owner completely, whatever its suspend count
      while (owner.isSuspended()) {
        owner.resume();
        if (log.isEnabled()) {
          log.log("resuming " + owner.name() + " because it blocks debugger control thread");
        }
      }
    } catch (IncompatibleThreadStateException e) {
      return false;
    } catch (UnsupportedOperationException e) {
      return false;
    } finally {
      tr.resume();
    }

    return true;
  }

  /**
   * Accepts a thread that VmUtil.isRebelThread accepts, or one whose two outermost frames, the
   * last two in the JDI frame list, are declared in a class under either of two package prefixes.
   * Example: with 5 frames the scan starts at index 3; with 1 frame it starts at 0. Reading frames
   * requires a suspended thread; otherwise false.
   */
  private static boolean isRebelThread(ThreadReference tr) {
    StopWatch sw = StopWatchImpl.create("DI#isRebelThread");
    try {
      if (VmUtil.isRebelThread(tr)) {
        return true;
      }
      try {
        // examine last two frames only
        List<StackFrame> frames = tr.frames();
        for (Iterator<StackFrame> i = frames.listIterator(Math.max(0, frames.size() - 2)); i.hasNext();) {
          StackFrame sf = i.next();
          String s = sf.location().declaringType().name();
          if (s.startsWith("com.talnolio.j") || s.startsWith("org.zeroturnaround.j")) {
            return true;
          }
        }
      } catch (IncompatibleThreadStateException e) {
        // ignore
      }

      return false;
    } finally {
      sw.stop();
    }
  }

  /**
   * The VM is suspended first, raising every count by one, so a thread that was running has count
   * 1 and is skipped. A matching thread with a higher count, not at a breakpoint and not the
   * control thread, is resumed down to 1, and vm.resume then lets it run. Example: count 3 →
   * resumed to 1 → 0 after vm.resume.
   */
  private static void resumeRebelThreads(final VirtualMachine vm, final ThreadReference debuggerThread) {
    StopWatch sw = StopWatchImpl.create("DI#resumeRebelThreads");
    vm.suspend();
    try {
      for (ThreadReference tr : vm.allThreads()) {
        if (tr.suspendCount() != 1 && !tr.isAtBreakpoint() && !debuggerThread.equals(tr) && isRebelThread(tr)) {
          if (log.isEnabled()) {
            log.log("resuming rebel thread " + tr.name());
          }
          while (tr.suspendCount() > 1) {
            tr.resume();
          }
        }
      }
    } finally {
      vm.resume();
      sw.stop();
    }
  }

  private static <T extends Value> List<T> prepareArguments(VirtualMachine vm, List<T> arguments) {
    if (!vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return arguments;
    }

    return arguments;
  }

  /**
   * Schedules three watchdogs before the blocking call. The contender task runs every 3 s from 5 s
   * onward; at 20 s ResumeAllBlockers stops it and resumes monitor owners; at 30 s
   * ResumeAllThreads dumps stacks and resumes the VM. All three are cancelled in finally whatever
   * the outcome; cancel(false) does not interrupt a task that is already running.
   */
  private static Value invokeDebuggerMethod(final VirtualMachine vm, final ThreadReference debuggerThread, final ThreadReference tr, ClassType ct,
      final Method method, List<? extends Value> arguments, int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    StopWatch sw = StopWatchImpl.create("DI#invokeDebuggerMethod");
    try {
      // The watchdogs only resume threads for invocations on the control thread; for other targets
      // the contender task does nothing.
      final boolean isDebuggerThread = debuggerThread.equals(tr);
      arguments = prepareArguments(vm, arguments);

      Runnable resumeContender = new Runnable() {
        @Override
        public void run() {
          StopWatch sw = StopWatchImpl.create("DI#resumeContender");
          try {
            boolean resumed = false;
            // When no monitor owner can be resumed, the fallback releases threads that
            // resumeRebelThreads selects.
            if (isDebuggerThread) {
              resumed = resumeContender(tr);
              if (!resumed) {
                resumeRebelThreads(vm, debuggerThread);
              }
            }
          } finally {
            sw.stop();
          }
        }
      };

      // The scheduler has one thread, so watchdog tasks from concurrent invocations run one at a
      // time.
      ScheduledFuture<?> contenderFuture = scheduler.scheduleAtFixedRate(resumeContender, 5, 3, TimeUnit.SECONDS);

      // After the contender task is cancelled, threads that own a monitor and have a count above 1
      // while the VM is suspended are brought down to 1; the final vm.resume lets them run. With
      // logging enabled it also dumps each thread's stack.
      class ResumeAllBlockers implements Runnable {

        ScheduledFuture<?> ft;

        ResumeAllBlockers(ScheduledFuture<?> ft) {
          this.ft = ft;
        }

        @Override
        public void run() {
          log.log("start ResumeAllBlockers");
          ft.cancel(false);
          vm.suspend();
          try {
            log.log("possibe deadlock while invoking method, resume all threads that hold a monitor");
            for (ThreadReference tr : vm.allThreads()) {
              try {
                if (log.isEnabled()) {
                  log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount());
                }
                List<ObjectReference> monitors = tr.ownedMonitors();
                // The control thread is excluded, so its suspension for the pending invoke stays
                // in place.
                if (!debuggerThread.equals(tr) && monitors != null && !monitors.isEmpty() && tr.suspendCount() > 1) {
                  if (log.isEnabled()) {
                    log.log("resuming " + tr.name() + " because it has a monitor");
                  }
                  while (tr.suspendCount() > 1) {
                    tr.resume();
                  }
                }
                // The stack dump is skipped when logging is disabled.
                if (!log.isEnabled()) {
                  continue;
                }
                List<StackFrame> stack;
                stack = tr.frames();
                for (StackFrame sf : stack) {
                  Location loc = sf.location();
                  String sourceName = "unknown";
                  try {
                    sourceName = loc.sourceName();
                  } catch (AbsentInformationException e) {
                  }

                  if (log.isEnabled()) {
                    log.log("\t" + loc.declaringType().name() + "." + loc.method().name() + "(" + sourceName + ":" + loc.lineNumber() + ")");
                  }
                }
              } catch (IncompatibleThreadStateException e) {
                log.log("got IncompatibleThreadStateException");
              } catch (UnsupportedOperationException e) {
                log.log("got UnsupportedOperationException");
              }
            }
          } catch (Exception e) {
            log.error(e);
          } finally {
            vm.resume();
          }
          log.log("end ResumeAllBlockers");
        }
      }

      ScheduledFuture<?> blockerFuture = scheduler.schedule(new ResumeAllBlockers(contenderFuture), 20, TimeUnit.SECONDS);

      // Logs every thread outside a breakpoint, then balances its own vm.suspend with vm.resume.
      // It then suspends the control thread and resumes the VM once more: the control thread's
      // count returns to its earlier value, and every other thread's count drops by one, e.g. from
      // 2 to 1.
      class ResumeAllThreads implements Runnable {

        @Override
        public void run() {
          log.log("start ResumeAllThreads");

          vm.suspend();
          try {
            log.log("possibe deadlock while invoking method, resuming all threads");
            for (ThreadReference tr : vm.allThreads()) {

              if (log.isEnabled()) {
                log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount() + " at breakpoint=" + tr.isAtBreakpoint());
              }
              // Threads at a breakpoint are left out of the stack dump only.
              if (tr.isAtBreakpoint()) {
                continue;
              }
              if (!log.isEnabled()) {
                continue;
              }

              try {
                List<StackFrame> stack = tr.frames();
                for (StackFrame sf : stack) {
                  Location loc = sf.location();
                  String sourceName = "unknown";
                  try {
                    sourceName = loc.sourceName();
                  } catch (AbsentInformationException e) {
                  }

                  if (log.isEnabled()) {
                    log.log("\t" + loc.declaringType().name() + "." + loc.method().name() + "(" + sourceName + ":" + loc.lineNumber() + ")");
                  }
                }
              } catch (IncompatibleThreadStateException e) {
                log.log("got IncompatibleThreadStateException");
              }
            }
          } catch (Exception e) {
            log.error(e);
          } finally {
            vm.resume();
          }

          debuggerThread.suspend(); // just to make sure this is suspended
          vm.resume(); // let the rest of the VM run

          log.log("end ResumeAllThreads");
        }

      }

      ScheduledFuture<?> deadlockFuture = scheduler.schedule(new ResumeAllThreads(), 30, TimeUnit.SECONDS);

      try {
        // Blocks until the debuggee method returns or throws.
        return ct.invokeMethod(tr, method, arguments, options);
      } catch (RuntimeException e) {
        // Logs which JDI implementation the target and each non-null argument belong to, then
        // rethrows the exception unchanged.
        if (arguments.size() != 0 && log.isEnabled()) {
          log.log("invoke target " + ct.getClass().getName() + " " + ct.virtualMachine().getClass().getName() + " for " + method.name());
          for (Value v : arguments) {
            if (v == null || (v.virtualMachine() == null)) {
              continue;
            }
            log.log("invoke param " + v.getClass().getName() + " " + v.virtualMachine().getClass().getName());
          }
        }
        throw e;
      } finally {
        contenderFuture.cancel(false);
        blockerFuture.cancel(false);
        deadlockFuture.cancel(false);
      }
    } finally {
      sw.stop();
    }
  }


  /**
   * Uses the ASM sort of the declared type; arrays, objects and any other sort fall through to
   * ObjectValueConverter.
   */
  private ValueConverter<Value> getConverter(ThreadReference tr, Type t) {
    int sort = t.getSort();
    switch (sort) {
      case Type.VOID:
        return getConverter(VoidValueConverter.class);
      case Type.BOOLEAN:
        return getConverter(BooleanValueConverter.class);
      case Type.CHAR:
        return getConverter(CharValueConverter.class);
      case Type.BYTE:
        return getConverter(ByteValueConverter.class);
      case Type.SHORT:
        return getConverter(ShortValueConverter.class);
      case Type.INT:
        return getConverter(IntegerValueConverter.class);
      case Type.FLOAT:
        return getConverter(FloatValueConverter.class);
      case Type.LONG:
        return getConverter(LongValueConverter.class);
      case Type.DOUBLE:
        return getConverter(DoubleValueConverter.class);
      default:
        return getConverter(ObjectValueConverter.class);
    }
  }

  /**
   * One converter per class, created on first use; the map is not synchronized.
   */
  private final Map<Class<? extends ValueConverter<?>>, ValueConverter<Value>> valueConverters = new HashMap<Class<? extends ValueConverter<?>>, ValueConverter<Value>>();

  private ValueConverter<Value> getConverter(Class<? extends ValueConverter<?>> converterClass) {
    ValueConverter<Value> converter = valueConverters.get(converterClass);
    if (converter == null) {
      converter = createConverter(converterClass);
      valueConverters.put(converterClass, converter);
    }
    return converter;
  }

  /**
   * The converters are inner classes whose constructors take the enclosing instance as their only
   * parameter, so the constructor is looked up with this object's class and invoked with this.
   */
  @SuppressWarnings("unchecked")
  private ValueConverter<Value> createConverter(Class<? extends ValueConverter<?>> converterClass) {
    try {
      return (ValueConverter<Value>) converterClass.getDeclaredConstructor(getClass()).newInstance(this);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * box turns a mirror into a debuggee object for the Object[] argument array, and unbox turns a
   * returned reference back into the declared type.
   */
  abstract class ValueConverter<T extends Value> {
    abstract ObjectReference box(ThreadReference tr, CollectionContext cc, T v);

    abstract T unbox(ThreadReference tr, ObjectReference or);
  }

  /**
   * Boxes by calling the wrapper's constructor with the primitive descriptor in the debuggee and
   * unboxes by calling the wrapper's xxxValue() method. The wrapper type is resolved once by
   * classByName; the two Methods are looked up lazily under synchronization.
   */
  abstract class PrimitiveValueConverter<T extends PrimitiveValue> extends ValueConverter<T> {
    final ClassType classType;
    final String unboxMethodName;
    final String primitiveDesc;

    Method unboxMethod;
    Method boxConstructor;

    PrimitiveValueConverter(Class<?> wrapperClass, String unboxMethodName, String primitiveDesc) {
      this.classType = classByName(wrapperClass.getName());
      this.unboxMethodName = unboxMethodName;
      this.primitiveDesc = primitiveDesc;
    }

    private synchronized Method getBoxConstructor() {
      if (boxConstructor == null) {
        // Example: for Integer this looks up "<init>" with "(I)V".
        boxConstructor = classType.concreteMethodByName("<init>", "(" + primitiveDesc + ")V");
      }
      return boxConstructor;
    }

    @Override
    ObjectReference box(final ThreadReference tr, final CollectionContext cc, final T pv) {
      try {
        while (true) {
          try {
            // The wrapper is created on the invoking thread and pinned; if it is collected before
            // pinning, a new one is made.
            ObjectReference o = classType.newInstance(tr, getBoxConstructor(), Arrays.asList(pv), ObjectReference.INVOKE_SINGLE_THREADED);
            disableCollection(cc, o);
            return o;
          } catch (ObjectCollectedException e) {
            // keep trying
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    private synchronized Method getUnboxMethod() {
      if (unboxMethod == null) {
        unboxMethod = classType.concreteMethodByName(unboxMethodName, "()" + primitiveDesc);
      }
      return unboxMethod;
    }

    @Override
    T unbox(final ThreadReference tr, final ObjectReference or) {
      try {
        return narrow(or.invokeMethod(tr, getUnboxMethod(), Collections.emptyList(), ObjectReference.INVOKE_SINGLE_THREADED));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Unchecked cast to the converter's mirror type; a value of another type fails only where the
     * caller uses it.
     */
    @SuppressWarnings("unchecked")
    T narrow(Value v) {
      return (T) v;
    }
  }

  /**
   * Each subclass passes its wrapper class, unboxing method and descriptor to the base class.
   */
  class BooleanValueConverter extends PrimitiveValueConverter<BooleanValue> {
    BooleanValueConverter() {
      super(Boolean.class, "booleanValue", "Z");
    }
  }

  class ByteValueConverter extends PrimitiveValueConverter<ByteValue> {
    ByteValueConverter() {
      super(Byte.class, "byteValue", "B");
    }
  }

  class CharValueConverter extends PrimitiveValueConverter<CharValue> {
    CharValueConverter() {
      super(Character.class, "charValue", "C");
    }
  }

  class FloatValueConverter extends PrimitiveValueConverter<FloatValue> {
    FloatValueConverter() {
      super(Float.class, "floatValue", "F");
    }
  }

  class DoubleValueConverter extends PrimitiveValueConverter<DoubleValue> {
    DoubleValueConverter() {
      super(Double.class, "doubleValue", "D");
    }
  }

  class IntegerValueConverter extends PrimitiveValueConverter<IntegerValue> {
    IntegerValueConverter() {
      super(Integer.class, "intValue", "I");
    }
  }

  class LongValueConverter extends PrimitiveValueConverter<LongValue> {
    LongValueConverter() {
      super(Long.class, "longValue", "J");
    }
  }

  class ShortValueConverter extends PrimitiveValueConverter<ShortValue> {
    ShortValueConverter() {
      super(Short.class, "shortValue", "S");
    }
  }

  /**
   * References pass through unchanged both ways, null included, so no extra debuggee objects are
   * created.
   */
  class ObjectValueConverter extends ValueConverter<ObjectReference> {
    @Override
    ObjectReference box(ThreadReference tr, CollectionContext cc, ObjectReference v) {
      return v;
    }

    @Override
    ObjectReference unbox(ThreadReference tr, ObjectReference or) {
      return or;
    }
  }

  /**
   * Boxing a void value throws; unboxing ignores the reference and returns the VM's void mirror,
   * which is what a void method yields through invokeMethod.
   */
  class VoidValueConverter extends ValueConverter<VoidValue> {
    @Override
    ObjectReference box(ThreadReference tr, CollectionContext cc, VoidValue v) {
      throw new IllegalStateException("Can not box void value");
    }

    @Override
    VoidValue unbox(ThreadReference tr, ObjectReference or) {
      return vm.mirrorOfVoid();
    }
  }

  /**
   * Groups three optional helper invokers for array handling; each is null when the helper lacks
   * the method, and the operations then return their input unchanged.
   */
  public class ArrayIntegration {
    private final SilentDebuggerInvoker arrayOriginal;
    private final SilentDebuggerInvoker convertToTargetCompatible;
    private final SilentDebuggerInvoker convertToTargetCompatibleBatch;
    private final ArrayType objectArrayType;

    private ArrayIntegration(ArrayType objectArrayType) {
      this.arrayOriginal = getOriginalInvoker();
      this.convertToTargetCompatible = convertToTargetCompatibleInvoker();
      this.convertToTargetCompatibleBatch = convertToTargetCompatibleBatchInvoker();
      this.objectArrayType = objectArrayType;
    }

    /**
     * Asks the helper for the array's original; a missing helper method or a null array returns
     * the argument itself.
     */
    public ArrayReference getOriginal(ArrayReference arrayReference) {
      if (arrayOriginal != null && arrayReference != null) {
        return (ArrayReference) arrayOriginal.invoke(arrayReference);
      } else {
        return arrayReference;
      }
    }

    /**
     * Converts one value to the array's component class through the helper. A primitive component
     * type, or a component class that is not loaded, leaves the value unchanged.
     */
    public ObjectReference convertToArrayCompatible(ArrayReference array, ObjectReference value) {
      if (convertToTargetCompatible != null && array != null) {
        ArrayType type = (ArrayType) array.referenceType();
        try {
          com.talnolio.api.jdi.Type componentType = type.componentType();
          if (!(componentType instanceof ReferenceType)) {
            return value;
          }

          return (ObjectReference) convertToTargetCompatible.invoke(value, ((ReferenceType) componentType).classObject());
        } catch (ClassNotLoadedException e) {
        }
      }
      return value;
    }

    /**
     * Batch form: copies the values into a pinned Object[], calls the helper once with the
     * component class and returns its result list. Empty input, a primitive component type or any
     * failure returns the original values; collection is re-enabled on the input array in finally
     * on every path after it is created.
     */
    public List<? extends Value> convertToArrayCompatible(ArrayReference array, List<? extends Value> values) {
      if (convertToTargetCompatibleBatch != null && objectArrayType != null) {
        if (values.isEmpty()) {
          return values;
        }
        ArrayType type = (ArrayType) array.referenceType();
        ArrayReference inputArray = createArrayWithCollectionDisabled(objectArrayType, values.size());
        try {
          com.talnolio.api.jdi.Type componentType = type.componentType();
          if (!(componentType instanceof ReferenceType)) {
            return values;
          }
          inputArray.setValues(values);
          ClassObjectReference componentTypeClass = ((ReferenceType) componentType).classObject();
          ArrayReference resultArray = (ArrayReference) convertToTargetCompatibleBatch.invoke(inputArray, componentTypeClass);
          return resultArray.getValues();
        } catch (Exception e) {
          log.log("Failed to perform batch conversion");
          log.error(e);
        } finally {
          inputArray.enableCollection();
        }
      }
      return values;
    }

    /**
     * Retries until the new array is pinned; the caller re-enables collection itself rather than
     * through a CollectionContext.
     */
    private ArrayReference createArrayWithCollectionDisabled(ArrayType arrayType, int size) {
      while (true) {
        try {
          ArrayReference inputArray = arrayType.newInstance(size);
          inputArray.disableCollection();
          return inputArray;
        } catch (ObjectCollectedException e) {
          // keep trying
        }
      }
    }

    private SilentDebuggerInvoker getOriginalInvoker() {
      return getSilentInvoker("arrayOriginal", "([Ljava/lang/Object;)[Ljava/lang/Object;");
    }

    /**
     * Single-value overload; the batch overload below has the same name and differs only in its
     * array descriptor.
     */
    private SilentDebuggerInvoker convertToTargetCompatibleInvoker() {
      return getSilentInvoker("convertToTargetCompatible", "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;");
    }

    private SilentDebuggerInvoker convertToTargetCompatibleBatchInvoker() {
      return getSilentInvoker("convertToTargetCompatible", "([Ljava/lang/Object;Ljava/lang/Class;)[Ljava/lang/Object;");
    }
  }

  /**
   * Shuts down the scheduler shared by all instances; later invocations can no longer schedule
   * their watchdogs, since a shut-down executor rejects new tasks.
   */
  public static void stopThreads() {
    scheduler.shutdownNow();
  }

  /**
   * Only the isBeforeReload cache is reset; the batch-support flag, the invokers and the
   * replacement map stay.
   */
  public void clearCachedData() {
    beforeReload = null;
  }
}
