package com.talnolio.jdi.util.log;

/**
 * A logger of one category. The static factory takes it from the current {@link LoggerFactory}, so
 * logging follows the debug mode ({@code -Drebel.di.debugmode=true}).
 */
public abstract class Logger {

  public static Logger getLogger(String category) {
    return LoggerFactory.getInstance().getLogger(category);
  }

  public abstract boolean isEnabled();

  public abstract void log(String s);

  public abstract void error(Throwable t);
}
