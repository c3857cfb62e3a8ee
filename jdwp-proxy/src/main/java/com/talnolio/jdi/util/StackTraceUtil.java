package com.talnolio.jdi.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

  public static String getStackTrace(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out, true));
    return out.toString();
  }
}
