/*
 * Holds the proxy's settings as overridable methods with fixed defaults, shared through a single
 * instance that getInstance creates lazily. setInstance swaps in another Configuration and reports
 * each setting through doExternalLog, which does nothing here. IDE identification packs an IDE
 * type into the top byte of a long, and getIDEType unpacks it.
 */
package com.talnolio.jdi.util;

import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

import java.io.File;

/**
 * Default configuration, can be overridden by a custom configuration.
 */
public class Configuration {
  /**
   * Created on the first getInstance call; both static accessors are synchronized, so creating and
   * replacing the instance happen under the class lock.
   */
  private static Configuration instance;

  public static final int IDETYPE_UNKNOWN = 0x0;
  public static final int IDETYPE_NETBEANS = 0x1;
  public static final int IDETYPE_ECLIPSE = 0x2;
  public static final int IDETYPE_JDEVELOPER = 0x3;
  public static final int IDETYPE_IDEA = 0x4;
  public static final int IDETYPE_VSCODE = 0x5;
  public static final int IDETYPE_DEBUGGER_PROXY = 0xD;
  public static final int IDETYPE_TEST = 0xFF;

  public static final long IDE_UNKNOWN = 0x0L;
  /**
   * Each IDE code puts its type in bits 56 to 63; for example, IDETYPE_ECLIPSE 0x2 becomes
   * 0x0200000000000000.
   */
  public static final long IDE_NETBEANS = (long) IDETYPE_NETBEANS << 56;
  public static final long IDE_ECLIPSE = (long) IDETYPE_ECLIPSE << 56;
  public static final long IDE_JDEVELOPER = (long) IDETYPE_JDEVELOPER << 56;
  public static final long IDE_IDEA = (long) IDETYPE_IDEA << 56;
  public static final long IDE_VSCODE = (long) IDETYPE_VSCODE << 56;
  public static final long IDE_DEBUGGER_PROXY = (long) IDETYPE_DEBUGGER_PROXY << 56;
  /**
   * 0xFF shifted by 56 sets the sign bit, so IDE_TEST is negative as a long.
   */
  public static final long IDE_TEST = (((long) IDETYPE_TEST) << 56);
  
  public static final boolean LOG_SUSPEND_COUNTS = false;

  private final boolean stepIntoJRebelCode = false;

  public synchronized static Configuration getInstance() {
    if (instance == null) {
      instance = new Configuration();
    }
    return instance;
  }

  /**
   * Replaces the configuration and logs its settings. <strong>Do not use in general code.</strong>
   */
  public synchronized static void setInstance(Configuration c) {
    // The argument must be non-null, because it is dereferenced right away for logging.
    instance = c;
    instance.doExternalLog("---Changed configuration");
    instance.doExternalLog("File to log JDI Exceptions : " + instance.getFileToLogJDIExceptions());
    instance.doExternalLog("Hide Rebel Stack Frames : " + instance.hideRebelStackFrames());
    instance.doExternalLog("Hide Rebel Threads : " + instance.hideRebelThreads());
    instance.doExternalLog("Hide Rebel Classes : " + instance.hideRebelClasses());
    instance.doExternalLog("Don't expose versioned types : " + instance.dontExposeVersionedTypes());
    instance.doExternalLog("Can call Rebel runtime : " + instance.canCallRebelRuntime());
    instance.doExternalLog("Prevent stepping to Rebel code: " + instance.preventSteppingToRebelCode());
    instance.doExternalLog("Pump events: " + instance.pumpEvents());
    instance.doExternalLog("IDE identificator: " + instance.ideIdentification());
    instance.doExternalLog("IDE identificator as code: 0x" + Long.toHexString(instance.ideIdentificationAsCode()));
    instance.doExternalLog("IDE type as code: 0x" + Integer.toHexString(instance.getIDEType()));
    instance.doExternalLog("Logger factory : " + instance.getLoggerFactory());
    instance.doExternalLog("Handle fields : " + instance.handleFields());
    instance.doExternalLog("Handle methods : " + instance.handleMethods());
    instance.doExternalLog("Handle stepping : " + instance.handleStepping());
    instance.doExternalLog("Handle breakpoints : " + instance.handleBreakpoints());
    instance.doExternalLog("Handle reloading: " + instance.handleReloading());
    instance.doExternalLog("Handle arrays: " + instance.handleArrays());
    instance.doExternalLog("------------------------");
  }

  public File getFileToLogJDIExceptions() {
    return null;
  }

  public boolean hideRebelStackFrames() {
    return true;
  }

  public boolean hideRebelThreads() {
    return true;
  }

  public boolean hideRebelClasses() {
    return true;
  }

  public boolean dontExposeVersionedTypes() {
    return true;
  }

  public boolean handleFields() {
    // handleFields, handleMethods, handleArrays and handleReloading all return
    // canCallRebelRuntime, so overriding that one method switches all four.
    return canCallRebelRuntime();
  }

  public boolean handleMethods() {
    return canCallRebelRuntime();
  }

  public boolean handleArrays() {
    return canCallRebelRuntime();
  }
  
  public boolean canCallRebelRuntime() {
    return true;
  }

  public boolean handleStepping() {
    return true;
  }

  public boolean handleBreakpoints() {
    return true;
  }

  public boolean fakeMethodEntryEvents() {
    return false;
  }

  public boolean preventSteppingToRebelCode() {
    return true;
  }

  public File getUserHomeDir() {
    // Read from the user.home system property on each call.
    return new File(System.getProperty("user.home"));
  }

  @Deprecated
  public boolean printIncomingEventsToConsole() {
    return false;
  }

  public boolean handleReloading() {
    return canCallRebelRuntime();
  }

  /**
   * Final, so subclasses cannot change this value.
   */
  public final boolean pumpEvents() {
    return true;
  } 

  public void removeCachedData() {
  }

  // Short name of the IDE
  public String ideIdentification() {
    return "Unknown";
  }

  // Long value containing the code of the IDE in the upper byte
  public long ideIdentificationAsCode() {
    return IDE_UNKNOWN;
  }
  
  public LoggerFactory getLoggerFactory() {
    // A new no-op factory is returned on each call.
    return new NopLoggerFactory();
  }

  /**
   * Does nothing here, so the reports from setInstance appear only when a subclass overrides this.
   */
  public void doExternalLog(String text) {
  }

  public int getIDEType() {
    // The unsigned shift gives the top byte as 0 to 255: IDE_TEST yields 0xFF = 255, where a
    // signed shift would yield -1.
    return (int)(ideIdentificationAsCode() >>> 56);
  }

  public boolean disableLogSuspendCounts() {
    return true;
  }
}
