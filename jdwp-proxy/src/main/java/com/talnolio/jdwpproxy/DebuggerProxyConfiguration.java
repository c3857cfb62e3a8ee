/*
 * Supplies the fixed identification name and numeric code that the shared Configuration reports
 * for the debugger proxy.
 */
package com.talnolio.jdwpproxy;

import com.talnolio.jdi.util.Configuration;

/**
 * Configuration used by the debugger proxy.
 */
public class DebuggerProxyConfiguration extends Configuration {
  public static final String IDE_IDENTIFICATION = "DebuggerProxy";

  @Override
  public String ideIdentification() {
    return IDE_IDENTIFICATION;
  }

  @Override
  public long ideIdentificationAsCode() {
    return 936748722493063168L;
  }

}
