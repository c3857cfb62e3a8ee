/*
 * Stand-in for the class-reloading agent, used to let the proxy run against a real target JVM.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ClassVersions;
import com.talnolio.javarebel.DebuggerIntegrationFactory;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The agent's entry point: java -javaagent:agent-stand-in.jar=PREFIX, where PREFIX is the package
 * prefix of the reloadable classes (e.g. "app."). Registers the transformer that adds the marker
 * interface, and starts the agent's daemon threads.
 */
public final class Integration {

  private Integration() {
  }

  public static void premain(String args, Instrumentation inst) {
    String prefix = args == null ? "" : args.trim();
    ClassVersions.init(prefix, inst);
    inst.addTransformer(new MarkerTransformer(), false);
    start("rebel-debugger-thread");
    start("rebel-change-detector-thread");
    start("rebel-logger");
    System.err.println("[agent stand-in] reloadable classes: " + (prefix.isEmpty() ? "none" : prefix + "*"));
  }

  private static void start(String name) {
    Thread t = new Thread(new Loop(name), name);
    t.setDaemon(true);
    t.start();
  }

  /** The body of each agent thread, chosen by the thread's name. */
  private static final class Loop implements Runnable {
    private final String name;

    Loop(String name) {
      this.name = name;
    }

    public void run() {
      try {
        while (true) {
          switch (name) {
            case "rebel-debugger-thread":
              DebuggerIntegrationFactory.trap();
              Thread.sleep(100);
              break;
            case "rebel-change-detector-thread":
              Thread.sleep(500);
              try {
                ClassVersions.pollChanges();
              } catch (Throwable t) {
                System.err.println("[agent stand-in] reload failed: " + t);
              }
              break;
            default:
              Thread.sleep(60_000);
          }
        }
      } catch (InterruptedException e) {
        // the thread ends
      }
    }
  }

  /** Adds the marker interface to the classes under the prefix as they are loaded or redefined. */
  private static final class MarkerTransformer implements ClassFileTransformer {
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
        ProtectionDomain protectionDomain, byte[] classfileBuffer) {
      try {
        return ClassVersions.onLoad(loader, className, classBeingRedefined, classfileBuffer);
      } catch (Throwable t) {
        System.err.println("[agent stand-in] could not transform " + className + ": " + t);
        return null;
      }
    }
  }
}
