/*
 * One forwarding step, called repeatedly until it throws IOException.
 */
package com.talnolio.jdwpproxy;

import java.io.IOException;

public interface StreamHandler {
  void handle() throws IOException;
}
