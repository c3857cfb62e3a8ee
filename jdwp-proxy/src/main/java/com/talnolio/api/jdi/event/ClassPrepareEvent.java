/*
 * Event reporting that a class was prepared, with its thread and type.
 */
package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;

/** A class was prepared. */
public interface ClassPrepareEvent extends Event {
    ThreadReference thread();

    ReferenceType referenceType();
}
