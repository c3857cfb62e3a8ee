/*
 * Interface for a thread mirror: its name and status, suspending and resuming it, and reading its
 * stack frames and monitors, which need a thread state that allows them.
 */
package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of a thread in the target VM. */
public interface ThreadReference extends ObjectReference {
    String name();

    void suspend();

    void resume();

    int suspendCount();

    int status();

    boolean isSuspended();

    boolean isAtBreakpoint();

    List<StackFrame> frames() throws IncompatibleThreadStateException;

    StackFrame frame(int index) throws IncompatibleThreadStateException;

    int frameCount() throws IncompatibleThreadStateException;

    List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException;

    ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException;
}
