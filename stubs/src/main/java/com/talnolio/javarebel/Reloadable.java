/*
 * Stand-in for the class-reloading agent, used to let the proxy run against a real target JVM.
 */
package com.talnolio.javarebel;

/**
 * Marker interface. The agent adds it as a direct interface to every (non-interface) class under
 * the reloadable package prefix, and to every version it defines.
 */
public interface Reloadable {
}
