/*
 * Method exit request with the same filters: one thread, one receiver object, one class, or class
 * names matching or not matching a pattern.
 */
package com.talnolio.api.jdi.request;

import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;

/** Request to be notified when methods return. */
public interface MethodExitRequest extends EventRequest {
    void addThreadFilter(ThreadReference thread);

    void addInstanceFilter(ObjectReference instance);

    void addClassFilter(ReferenceType refType);

    void addClassFilter(String classPattern);

    void addClassExclusionFilter(String classPattern);
}
