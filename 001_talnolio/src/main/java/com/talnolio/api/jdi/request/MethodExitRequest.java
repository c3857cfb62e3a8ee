package com.talnolio.api.jdi.request;

/** Request to be notified when methods return. */
public interface MethodExitRequest extends EventRequest {
}
