package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.Method;

/** A method was entered. */
public interface MethodEntryEvent extends LocatableEvent {
    Method method();
}
