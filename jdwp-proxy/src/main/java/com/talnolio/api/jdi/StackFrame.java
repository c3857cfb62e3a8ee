package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of a frame on a suspended thread's stack. */
public interface StackFrame extends Mirror {
    Location location();

    List<Value> getArgumentValues();
}
