/*
 * Declares the hooks through which the virtual machine implementation reaches product-specific
 * behaviour: attach and detach lifecycle, notices of class preparation and retransformation, and
 * accessors for the breakpoint, method breakpoint, class prepare, step and event managers. It also
 * tracks the debugger thread, the Griffin marker and object types, the generic class prepare and
 * unload requests, and whether suspending events are allowed. attachSuccess must register its
 * listeners before the VM can suspend itself.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.Value;
import com.talnolio.api.jdi.request.ClassPrepareRequest;
import com.talnolio.api.jdi.request.ClassUnloadRequest;
import com.talnolio.jdi.ReferenceTypeImpl;
import com.talnolio.jdi.VirtualMachineImpl;
import com.talnolio.jdi.ZTThreadStateListener;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Wraps all product-specific customizations
 * of VirtualMachine.
 * See {@link com.talnolio.jdi.VirtualMachineImpl}
 */
public interface VirtualMachineCustomization {

  void detach();

  void rebelPresent();

  void startAttach();

  boolean hasReloaded();

  void rebelClassPrepared(ReferenceType ref, ReferenceType tempType);

  DebuggerIntegration getDebuggerIntegration();

  void classRetransformed(ReferenceType type);

  RebelBreakpointManager breakpointManager();

  RebelMethodBreakpointManager methodBreakpointManager();

  RebelClassPrepareManager classPrepareManager();

  RebelStepManager stepManager();

  /**
   * Overload taking the bytecode class name rather than a ReferenceType.
   */
  void classRetransformed(String bytecodeClassName);

  Object threadLock();

  boolean canAttach();

  void setDebuggerThread(ThreadReference thread);

  void attachCompleted();

  /**
   * Returns the concrete VirtualMachineImpl rather than the API interface.
   */
  VirtualMachineImpl getVirtualMachine();

  boolean isDebuggerIntegrationSet();

  void setGriffinMarker(ReferenceType marker);

  void setGriffinObject(ReferenceType griffinObject);

  /**
   * Takes ReferenceTypes, but getGriffinStackTraceClasses returns a Set of String, so reads are by
   * name.
   */
  void setGriffinStackTraceClasses(List<ReferenceType> classes);

  /**
   * Any VM related listener must be added here, VM should not be able to suspend itself before thread states subscription
   */
  void attachSuccess(DebuggerIntegration debuggerIntegration);

  boolean canDisableGC();

  boolean isReloadableType(ReferenceType refType);

  void vmStartEventReceived();

  ThreadReference getDebuggerThread();

  Set<String> getGriffinStackTraceClasses();

  RebelEventManager eventManager();

  void registerThreadStateListener(ZTThreadStateListener listener);

  boolean isGriffinObject(ReferenceType referenceType);

  /**
   * Overload of isGriffinObject that checks by class name instead of by ReferenceType.
   */
  boolean isGriffinObject(String className);

  /**
   * VmUtil.filterGriffinMarker calls this once per element and compares with equals.
   */
  ReferenceType getGriffinMarker();

  void preloadCurrentTypes(Collection<Value> collection);

  /**
   * List form of getCurrentType, taking and returning ReferenceTypes.
   */
  List<ReferenceType> latestTypes(List<ReferenceType> types);

  void setGenericClassPrepareRequest(ClassPrepareRequest request);

  ClassPrepareRequest getGenericClassPrepareRequest();

  void setGenericClassUnloadRequest(ClassUnloadRequest request);

  ClassUnloadRequest getGenericClassUnloadRequest();

  void threadStateChanged();

  ReferenceType getCurrentType(ReferenceType genericType);

  /**
   * Lookup by a numeric id that yields the concrete ReferenceTypeImpl.
   */
  ReferenceTypeImpl resolveReferenceTypeByID(long id);

  /**
   * Paired with enableSuspendingEvents below; the two switch the same setting off and on.
   */
  void disableSuspendingEvents();

  void enableSuspendingEvents();

  boolean getAndResetJustReloaded();

}
