package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.StackTraceUtil;

/**
 * A logger of one category that writes through its {@link FileLoggerFactory}.
 */
class FileLogger extends Logger {
  private final FileLoggerFactory factory;
  private final String category;

  FileLogger(FileLoggerFactory factory, String category) {
    this.factory = factory;
    this.category = category;
  }

  String getCategory() {
    return category;
  }

  @Override
  public boolean isEnabled() {
    return factory.isEnabled();
  }

  @Override
  public void log(String s) {
    factory.writeIntoFile(this, s);
  }

  @Override
  public void error(Throwable t) {
    factory.writeIntoFile(this, StackTraceUtil.getStackTrace(t));
  }
}
