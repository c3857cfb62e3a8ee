package com.talnolio.api.jdi;

/** Mirror of a thread group. */
public interface ThreadGroupReference extends ObjectReference {
}
