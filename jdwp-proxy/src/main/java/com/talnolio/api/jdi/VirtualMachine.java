/*
 * Interface to the whole target VM: finding loaded classes and threads, suspending and resuming
 * all of it, reaching its event request manager, and making mirrors of local primitive and String
 * values.
 */
package com.talnolio.api.jdi;

import com.talnolio.api.jdi.request.EventRequestManager;
import java.util.List;

/** Mirror of the target virtual machine. */
public interface VirtualMachine {
    String name();

    List<ReferenceType> classesByName(String className);

    List<ReferenceType> allClasses();

    List<ThreadReference> allThreads();

    void suspend();

    void resume();

    EventRequestManager eventRequestManager();

    BooleanValue mirrorOf(boolean value);

    ByteValue mirrorOf(byte value);

    CharValue mirrorOf(char value);

    IntegerValue mirrorOf(int value);

    LongValue mirrorOf(long value);

    FloatValue mirrorOf(float value);

    DoubleValue mirrorOf(double value);

    StringReference mirrorOf(String value);

    VoidValue mirrorOfVoid();
}
