/*
 * Prints log lines to standard output with a timestamp, thread name and category prefix. getLogger
 * builds a new inner StdOutLogger on each call, and its log calls go to print on the owning
 * factory. print runs the registered beforeWrite listeners before each line, guarded against
 * re-entry.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.StackTraceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StdOutLoggerFactory extends LoggerFactory {
  /**
   * Shared by every instance and logger; it starts from the debug-mode flag and can be switched at
   * runtime with setEnabled.
   */
  private static volatile boolean isEnabled = false;
  private final List<LoggerFactoryListener> loggerFactoryListeners =
    Collections.synchronizedList(new ArrayList<LoggerFactoryListener>());
  private volatile boolean callingListeners;

  static {
    setEnabled(DEBUG_MODE);
  }

  public static void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  @Override
  public Logger getLogger(String category) {
    return new StdOutLogger(category);
  }

  class StdOutLogger extends Logger {
    final String prefix;

    public StdOutLogger(String category) {
      // A null category gives no prefix; otherwise category net gives the prefix "net: ".
      this.prefix = (category == null) ? "" : category + ": ";
    }

    @Override
    public boolean isEnabled() {
      return StdOutLoggerFactory.isEnabled;
    }

    @Override
    public void log(String s) {
      if (isEnabled()) {
        StdOutLoggerFactory.this.print(now(), ""+Thread.currentThread().getName()+" ", prefix, s);
      }
    }

    @Override
    public void error(Throwable t) {
      if (isEnabled()) {
        log(StackTraceUtil.getStackTrace(t));
      }
    }

    private String now() {
      return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ", Locale.ENGLISH).format(new Date());
    }
  }

  @Override
  public String toString() {
    return "StdOut";
  }

  @Override
  public void addLoggerFactoryListener(LoggerFactoryListener listener) {
    loggerFactoryListeners.add(listener);
  }

  synchronized void print(String timeStr, String threadName, String prefix, String text) {
    // A listener that logs from beforeWrite re-enters this synchronized method on the same thread
    // and skips the listeners, which avoids endless recursion.
    if (!callingListeners) {
      try {
        callingListeners = true;
        synchronized (loggerFactoryListeners) {
          for (LoggerFactoryListener listener : loggerFactoryListeners) {
            listener.beforeWrite();
          }
        }
      }
      finally {
        callingListeners = false;
      }
    }
    System.out.println(timeStr + threadName + prefix + text);
  }
}
