package com.talnolio.api.jdi.event;

/** A breakpoint was hit. */
public interface BreakpointEvent extends LocatableEvent {
}
