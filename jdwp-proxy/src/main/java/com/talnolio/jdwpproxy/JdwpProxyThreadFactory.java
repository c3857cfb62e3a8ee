package com.talnolio.jdwpproxy;

/**
 * Creates the proxy's threads; the caller starts them.
 */
public class JdwpProxyThreadFactory {

  public static Thread newThread(Runnable runnable, String name) {
    return new Thread(runnable, name);
  }
}
