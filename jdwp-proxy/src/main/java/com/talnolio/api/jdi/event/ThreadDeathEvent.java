/*
 * Event reporting that a thread ended, giving that thread.
 */
package com.talnolio.api.jdi.event;

import com.talnolio.api.jdi.ThreadReference;

/** A thread ended. */
public interface ThreadDeathEvent extends Event {
    ThreadReference thread();
}
