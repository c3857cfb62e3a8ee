package com.talnolio.jdi;

/**
 * Listener for threads state changes.
 */
public interface ZTThreadStateListener {

  /**
   * Called when information about threads state may have changed.
   */
  void threadStateMayHaveChanged();

}
