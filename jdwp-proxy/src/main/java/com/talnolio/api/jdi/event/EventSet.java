package com.talnolio.api.jdi.event;

/** The events the target VM reports together, sharing one suspend policy. */
public interface EventSet {
    int suspendPolicy();
}
