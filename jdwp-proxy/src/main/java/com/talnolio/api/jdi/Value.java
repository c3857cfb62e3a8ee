package com.talnolio.api.jdi;

/** Mirror of a value in the target VM. */
public interface Value extends Mirror {
    Type type();
}
