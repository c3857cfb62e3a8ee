/*
 * Parses listening port, target host, target port and an optional quiet flag, installs the proxy
 * configuration, may watch a parent process, then runs the proxy's accept loop.
 */
package com.talnolio.jdwpproxy;

import com.talnolio.jdi.util.Configuration;

import java.io.IOException;

public class Main {
  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.err.println("Arguments required: <listening port> <target host> <target port>");
      System.exit(1);
      return;
    }

    int listeningPort;
    try {
      listeningPort = Integer.parseInt(args[0]);
    } catch (NumberFormatException e) {
      System.err.println("Invalid listening port - must be numeric: " + args[0]);
      System.exit(1);
      return;
    }

    String targetHost = args[1];

    int targetPort;
    try {
      targetPort = Integer.parseInt(args[2]);
    } catch (NumberFormatException e) {
      System.err.println("Invalid target port - must be numeric: " + args[2]);
      System.exit(1);
      return;
    }

    boolean quiet = false;
    // Only the fourth argument is checked; -q must match exactly, while --quiet ignores case.
    if (args.length > 3 && ("-q".equals(args[3]) || "--quiet".equalsIgnoreCase(args[3]))) {
      quiet = true;
    }

    Configuration.setInstance(new DebuggerProxyConfiguration());

    // Set with -Drebel.parent.pid; the watcher then checks each second and exits the JVM once that
    // process is gone.
    Integer parentPid = Integer.getInteger("rebel.parent.pid");
    if (parentPid != null) {
      ParentWatcher.startMonitorThread(parentPid, 1000);
    }

    JdwpProxyServer proxy = new JdwpProxyServer(listeningPort, targetHost, targetPort, quiet);
    proxy.start();
  }

}
