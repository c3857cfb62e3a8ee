package com.talnolio.api.jdi.request;

import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ThreadReference;

/** Request to be notified when a location is reached. */
public interface BreakpointRequest extends EventRequest {
    Location location();

    void addThreadFilter(ThreadReference thread);

    void addInstanceFilter(ObjectReference instance);
}
