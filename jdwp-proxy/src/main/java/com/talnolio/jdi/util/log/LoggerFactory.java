/*
 * Chooses the process's logger factory from RebelConf flags that are read once at class load. In
 * debug mode, getInstance lazily builds one shared factory. It writes to standard output when the
 * stdout flag is set or no metadata directory is available, and otherwise to
 * jrebel-debugger-proxy.log in that directory. Outside debug mode, each call returns a new no-op
 * factory.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

public abstract class LoggerFactory {
  /**
   * Debugger Proxy debug mode.
   *
   * if property is set to "true" then all the log features are enabled
   */
  public static final String DEBUG_DI_MODE_PROPERTY = "rebel.di.debugmode";
  protected static final boolean DEBUG_MODE = RebelConf.getBooleanOrDefault(DEBUG_DI_MODE_PROPERTY, false);

  /**
   * Only consulted in debug mode.
   */
  private static final boolean LOG_STDOUT = RebelConf.getBooleanOrDefault("rebel.di.log.stdout", false);

  private static LoggerFactory loggerFactory;

  public static synchronized LoggerFactory getInstance() {
    if (DEBUG_MODE) {
      if (loggerFactory == null) {
        if (LOG_STDOUT) {
          loggerFactory = new StdOutLoggerFactory();
        }
        else {
          File userHomeDir = getUserHomeDir();
          if (userHomeDir != null) {
            loggerFactory = new FileLoggerFactory(new File(getUserHomeDir(), "jrebel-debugger-proxy.log"));
          }
          else {
            loggerFactory = new StdOutLoggerFactory();
          }
        }
      }
      return loggerFactory;
    }
    else {
      return new NopLoggerFactory();
    }
  }

  public abstract Logger getLogger(String category);
  public abstract void addLoggerFactoryListener(LoggerFactoryListener listener);

  public static File getUserHomeDir() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }
}
