package com.talnolio.api.jdi.request;

import com.talnolio.api.jdi.ReferenceType;

/** Request to be notified when classes are prepared. */
public interface ClassPrepareRequest extends EventRequest {
    void addClassFilter(ReferenceType refType);

    void addClassFilter(String classPattern);

    void addClassExclusionFilter(String classPattern);

    void addSourceNameFilter(String sourceNamePattern);
}
