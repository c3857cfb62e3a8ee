package com.talnolio.api.jdi.event;

/** A step completed. */
public interface StepEvent extends LocatableEvent {
}
