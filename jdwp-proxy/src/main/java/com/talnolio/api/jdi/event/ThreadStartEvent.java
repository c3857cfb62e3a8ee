/*
 * Event reporting that a thread started, giving that thread.
 */
package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.ThreadReference;

/** A thread started. */
public interface ThreadStartEvent extends Event {
    ThreadReference thread();
}
