package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.ThreadReference;

/** An event that happens at a code location in a thread. */
public interface LocatableEvent extends Event {
    ThreadReference thread();

    Location location();
}
