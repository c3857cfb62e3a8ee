package com.talnolio.jdi.util.log;

/**
 * Called by a logger factory before it writes a line.
 */
public interface LoggerFactoryListener {
  void beforeWrite();
}
