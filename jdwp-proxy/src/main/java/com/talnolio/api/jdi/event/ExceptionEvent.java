package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.ObjectReference;

/** An exception was thrown in the target VM. */
public interface ExceptionEvent extends LocatableEvent {
    ObjectReference exception();
}
