package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.Mirror;
import com.talnolio.api.jdi.request.EventRequest;

/** An event reported by the target VM. */
public interface Event extends Mirror {
    EventRequest request();
}
