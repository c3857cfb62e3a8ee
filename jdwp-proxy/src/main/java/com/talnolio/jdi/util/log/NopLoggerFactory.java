package com.talnolio.jdi.util.log;

/**
 * Logs nothing: the factory used while debug mode is off.
 */
public class NopLoggerFactory extends LoggerFactory {
  private static final Logger NOP_LOGGER = new Logger() {
    @Override
    public boolean isEnabled() {
      return false;
    }

    @Override
    public void log(String s) {
    }

    @Override
    public void error(Throwable t) {
    }
  };

  @Override
  public Logger getLogger(String category) {
    return NOP_LOGGER;
  }

  @Override
  public void addLoggerFactoryListener(LoggerFactoryListener listener) {
  }
}
