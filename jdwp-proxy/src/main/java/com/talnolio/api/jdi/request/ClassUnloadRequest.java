package com.talnolio.api.jdi.request;

/** Request to be notified when classes are unloaded. */
public interface ClassUnloadRequest extends EventRequest {
}
