package com.talnolio.api.jdi.request;

import com.talnolio.api.jdi.Mirror;

/** A request for the target VM to report events of some kind. */
public interface EventRequest extends Mirror {
    int SUSPEND_NONE = 0;
    int SUSPEND_EVENT_THREAD = 1;
    int SUSPEND_ALL = 2;

    boolean isEnabled();

    void setEnabled(boolean val);

    void enable();

    void disable();

    void addCountFilter(int count);

    void setSuspendPolicy(int policy);

    int suspendPolicy();

    void putProperty(Object key, Object value);

    Object getProperty(Object key);
}
