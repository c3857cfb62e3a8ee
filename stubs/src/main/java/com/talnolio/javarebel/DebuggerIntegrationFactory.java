/*
 * Stand-in for the class-reloading agent, used to let the proxy run against a real target JVM.
 */
package com.talnolio.javarebel;

/**
 * Entry point of the debugger attach protocol. The thread rebel-debugger-thread calls trap() in a
 * loop; the proxy puts a breakpoint on it, parks that thread and calls attach on it.
 */
public final class DebuggerIntegrationFactory {

  /** Set to true by the debugger once it has put a breakpoint on trapRetransformation. */
  public static volatile boolean useRetransformationTrap;

  private DebuggerIntegrationFactory() {
  }

  /** Does nothing; its code only gives the debugger a location to break on. */
  public static void trap() {
  }

  /** Called after the class of that binary name got a new version; the debugger breaks here. */
  public static void trapRetransformation(String className) {
  }

  /**
   * Returns the debugger integration class for protocol major version 1, null otherwise. The class
   * is initialized first: the debugger can look up methods only in a prepared class.
   */
  public static Object attach(int major, int minor, long ideCode) throws ClassNotFoundException {
    if (major != 1) {
      return null;
    }
    return Class.forName(DebuggerIntegrationImpl.class.getName(), true, DebuggerIntegrationFactory.class.getClassLoader());
  }
}
