package com.talnolio.api.jdi.request;

import com.talnolio.api.jdi.ThreadReference;

/** Request to be notified when a thread completes a step. */
public interface StepRequest extends EventRequest {
    int STEP_MIN = -1;
    int STEP_LINE = -2;
    int STEP_INTO = 1;
    int STEP_OVER = 2;
    int STEP_OUT = 3;

    ThreadReference thread();

    int size();

    int depth();

    void addClassFilter(String classPattern);

    void addClassExclusionFilter(String classPattern);
}
