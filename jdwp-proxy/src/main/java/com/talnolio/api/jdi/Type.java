package com.talnolio.api.jdi;

/** Mirror of a type in the target VM. */
public interface Type extends Mirror {
    String signature();
}
