package com.talnolio.api.jdi.request;

/** Request to be notified when methods are entered. */
public interface MethodEntryRequest extends EventRequest {
    void addClassExclusionFilter(String classPattern);
}
