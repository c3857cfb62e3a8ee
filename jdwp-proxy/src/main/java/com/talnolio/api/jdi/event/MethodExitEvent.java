package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.Method;

/** A method is about to return. */
public interface MethodExitEvent extends LocatableEvent {
    Method method();
}
