/*
 * Helpers over the JDI mirror. They spot threads started by the agent by name and can hide them,
 * remove a marker type from type lists, and guess whether the target VM runs the agent. They also
 * drop cached type data after a class is redefined and turn suspend policies and objects into
 * text. Each name check reads the name through getThreadName, which retries when the thread object
 * has been collected.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.ClassType;
import com.talnolio.api.jdi.ObjectCollectedException;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.event.EventSet;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.jdi.ReferenceTypeImpl;
import com.talnolio.jdi.VirtualMachineImpl;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VmUtil {

  private static final Logger log = Logger.getLogger("util");

  static final String DEBUGGER_THREAD_NAME = "rebel-debugger-thread";
  private static final String CHANGE_DETECTOR_THREAD_NAME = "rebel-change-detector-thread";
  private static final String BUILD_INFO_THREAD_NAME = "rebel-build-info";
  private static final String LOGGER_THREAD_NAME = "rebel-logger";

  /**
   * Null input passes through unchanged. When hiding is off, the caller gets back the same list;
   * otherwise it gets a new list with the same order.
   */
  public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
    if (threads == null) return threads;
    if (Configuration.getInstance().hideRebelThreads()) {
      List<ThreadReference> result = new ArrayList<ThreadReference>(threads.size());
      for (ThreadReference tr : threads) {
        if (!isRebelThread(tr)) {
          result.add(tr);
        }
      }
      return result;
    } else {
      return threads;
    }
  }

  public static String getThreadName(ThreadReference tr) {
    StopWatch sw = StopWatchImpl.create("util#getThreadName");
    try {
      int attempt = 0;
      // Retries up to five times only on ObjectCollectedException; other exceptions propagate.
      // After five failures it returns null, and the watch is stopped in finally on every path.
      while (attempt < 5) {
        try {
          return tr.name();
        } catch (ObjectCollectedException e) {
          attempt++;
        }
      }

      if (log.isEnabled()) log.log("Failed to get thread " + tr.getClass().getName() + "@" + tr.uniqueID() + " name in multiple attempts");
      return null;
    } finally {
      sw.stop();
    }
  }

  public static boolean isRebelThread(ThreadReference tr) {
    String name = getThreadName(tr);
    // A thread whose name could not be read counts as not belonging to the agent.
    return name != null && name.startsWith("rebel-");
  }

  public static boolean isRebelDebuggerThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return DEBUGGER_THREAD_NAME.equals(name);
  }

  public static boolean isRebelDebuggerThreadName(String name) {
    return DEBUGGER_THREAD_NAME.equals(name);
  }

  public static boolean isRebelChangeDetectorThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return CHANGE_DETECTOR_THREAD_NAME.equals(name);
  }

  public static boolean isRebelChangeDetectorThreadName(String name) {
    return CHANGE_DETECTOR_THREAD_NAME.equals(name);
  }

  public static boolean isBuildInfoThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return BUILD_INFO_THREAD_NAME.equals(name);
  }

  public static boolean isBuildInfoThreadName(String name) {
    return BUILD_INFO_THREAD_NAME.equals(name);
  }

  public static boolean isRebelLoggerThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return LOGGER_THREAD_NAME.equals(name);
  }

  public static boolean isRebelLoggerThreadName(String name) {
    return LOGGER_THREAD_NAME.equals(name);
  }

  public static <T extends ReferenceType> List<T> filterGriffinMarker(VirtualMachineCustomization vm, List<T> types) {
    if (types == null) return types;
    List<T> result = new ArrayList<T>(types.size());
    for (T rt : types) {
      // Calls getGriffinMarker once per element; the result is a new list in the original order.
      if (!rt.equals(vm.getGriffinMarker())) {
        result.add(rt);
      }
    }
    return result;
  }

  public static boolean isNotRebelVm(VirtualMachine vm) {
    // Checked in order. If the Integration class is loaded, the answer is false. Otherwise, if
    // Thread is loaded, the answer is true unless Thread's superclass name starts with
    // "com.talnolio.". Failing both, only the first thread decides: suspended gives false, running
    // gives true, and no threads at all gives false.
    List<ReferenceType> classes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
    if (!classes.isEmpty()) {
      return false;
    }

    classes = vm.classesByName("java.lang.Thread");
    if (!classes.isEmpty()) {
      ClassType threadClass = (ClassType) classes.get(0);
      return !threadClass.superclass().name().startsWith("com.talnolio.");
    }

    // the first thread is not suspended
    boolean allThreadsRunning = false;
    List<ThreadReference> threads = vm.allThreads();
    Iterator<ThreadReference> iterator = threads.iterator();
    if (iterator.hasNext()) {
      ThreadReference t = iterator.next();
      if (t.isSuspended())
        return false;
      allThreadsRunning = true;
    }
    return allThreadsRunning;
  }

  public static void flushTypes(List<ReferenceType> types) {
    for (ReferenceType rt : types) {
      flushType(rt);
    }
  }

  /**
   * Works only on ReferenceTypeImpl; any other ReferenceType throws ClassCastException.
   */
  public static void flushType(ReferenceType rt) {
    ((ReferenceTypeImpl) rt).noticeRedefineClass();
  }

  public static void removeReferenceType(ReferenceType rt) {
    // The VM's cache entry is removed by the type's signature, not by the mirror object.
    VirtualMachine vm = rt.virtualMachine();
    ((VirtualMachineImpl) vm).removeReferenceType(rt.signature());
  }

  public static String getSuspendPolicy(EventSet eventSet) {
    int policy = eventSet.suspendPolicy();
    switch (policy) {
      case EventRequest.SUSPEND_ALL:
        return "ALL";
      case EventRequest.SUSPEND_EVENT_THREAD:
        return "THREAD";
      case EventRequest.SUSPEND_NONE:
        return "NONE";
      default:
        // A policy value outside the three known ones throws, with the number as the message.
        throw new IllegalArgumentException(String.valueOf(policy));
    }
  }

  /**
   * Uses the identity hash, so the object's own toString and hashCode are never called.
   */
  public static String identityToString(Object obj) {
    if (obj == null)
      return "null";
    else
      return obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
  }
}
