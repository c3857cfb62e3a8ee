/*
 * Interface for creating breakpoint, step, class prepare and method entry or exit requests and for
 * deleting any request; a step request takes a thread plus StepRequest size and depth constants.
 */
package com.talnolio.api.jdi.request;

import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.ThreadReference;

/** Creates and deletes event requests. */
public interface EventRequestManager {
    ClassPrepareRequest createClassPrepareRequest();

    BreakpointRequest createBreakpointRequest(Location location);

    StepRequest createStepRequest(ThreadReference thread, int size, int depth);

    MethodEntryRequest createMethodEntryRequest();

    MethodExitRequest createMethodExitRequest();

    void deleteEventRequest(EventRequest eventRequest);
}
