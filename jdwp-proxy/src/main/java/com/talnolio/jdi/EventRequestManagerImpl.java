package com.talnolio.jdi;

import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.request.BreakpointRequest;
import com.talnolio.api.jdi.request.ClassPrepareRequest;
import com.talnolio.api.jdi.request.ClassUnloadRequest;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.api.jdi.request.EventRequestManager;
import com.talnolio.api.jdi.request.InvalidRequestStateException;
import com.talnolio.api.jdi.request.MethodEntryRequest;
import com.talnolio.api.jdi.request.MethodExitRequest;
import com.talnolio.api.jdi.request.StepRequest;
import com.talnolio.jdi.JDWP.EventRequest.Set.Modifier;
import com.talnolio.jdi.JDWP.EventRequest.Set.Modifier.ModifierCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the event requests, one list per JDWP event kind. A request made by the proxy itself is
 * sent to the target by enable() (EventRequest.Set) and cleared by disable() or deletion
 * (EventRequest.Clear); the local mirror of an IDE request gets its id and enabled state from
 * ZTEventRequestInterceptor instead.
 */
public class EventRequestManagerImpl implements EventRequestManager {

    private final VirtualMachineImpl vm;

    /** Requests by JDWP event kind; METHOD_EXIT and METHOD_EXIT_WITH_RETURN_VALUE share a list. */
    private final Map<Integer, List<EventRequestImpl>> requestLists = new HashMap<>();

    EventRequestManagerImpl(VirtualMachineImpl vm) {
        this.vm = vm;
    }

    /**
     * A request of one JDWP event kind with its suspend policy and its modifiers (filters), in the
     * order they go into the Set command.
     */
    class EventRequestImpl implements EventRequest {
        /** Id the target gave the request; 0 until then. Kept after Clear. */
        volatile int id;
        volatile boolean isEnabled;
        /** The JDWP.EventRequest.Set.Modifier objects of the request. */
        final List<Object> filters = new ArrayList<>();
        private final int eventCmd;
        private int suspendPolicy = SUSPEND_ALL;
        private boolean deleted;
        private final Map<Object, Object> properties = new ConcurrentHashMap<>();

        EventRequestImpl(int eventCmd) {
            this.eventCmd = eventCmd;
        }

        /** JDWP event kind of the request. */
        int eventCmd() {
            return eventCmd;
        }

        @Override
        public VirtualMachine virtualMachine() {
            return vm;
        }

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public synchronized void setEnabled(boolean val) {
            if (deleted) {
                throw new InvalidRequestStateException("request deleted");
            }
            if (val != isEnabled) {
                if (val) {
                    set();
                } else {
                    clear();
                }
            }
        }

        @Override
        public void enable() {
            setEnabled(true);
        }

        @Override
        public void disable() {
            setEnabled(false);
        }

        @Override
        public void addCountFilter(int count) {
            addFilter(JDWP.ModKind.COUNT, new Modifier.Count(count));
        }

        /*
         * The filter adders below serve every request class; each request interface exposes those
         * that its JDWP event kind takes.
         */
        public void addThreadFilter(ThreadReference thread) {
            addFilter(JDWP.ModKind.THREAD_ONLY, new Modifier.ThreadOnly((ThreadReferenceImpl) thread));
        }

        public void addInstanceFilter(ObjectReference instance) {
            addFilter(JDWP.ModKind.INSTANCE_ONLY, new Modifier.InstanceOnly((ObjectReferenceImpl) instance));
        }

        public void addClassFilter(ReferenceType refType) {
            addFilter(JDWP.ModKind.CLASS_ONLY, new Modifier.ClassOnly((ReferenceTypeImpl) refType));
        }

        public void addClassFilter(String classPattern) {
            addFilter(JDWP.ModKind.CLASS_MATCH, new Modifier.ClassMatch(classPattern));
        }

        public void addClassExclusionFilter(String classPattern) {
            addFilter(JDWP.ModKind.CLASS_EXCLUDE, new Modifier.ClassExclude(classPattern));
        }

        public void addSourceNameFilter(String sourceNamePattern) {
            addFilter(JDWP.ModKind.SOURCE_NAME_MATCH, new Modifier.SourceNameMatch(sourceNamePattern));
        }

        @Override
        public synchronized void setSuspendPolicy(int policy) {
            checkChangeable();
            suspendPolicy = policy;
        }

        @Override
        public int suspendPolicy() {
            return suspendPolicy;
        }

        /** A null value removes the property. */
        @Override
        public void putProperty(Object key, Object value) {
            if (value != null) {
                properties.put(key, value);
            } else {
                properties.remove(key);
            }
        }

        @Override
        public Object getProperty(Object key) {
            return properties.get(key);
        }

        /** Appends a modifier; refused once the request is enabled or deleted. */
        synchronized void addFilter(int modKind, ModifierCommon filter) {
            checkChangeable();
            filters.add(new Modifier((byte) modKind, filter));
        }

        private void checkChangeable() {
            if (isEnabled || deleted) {
                throw new InvalidRequestStateException(deleted ? "request deleted" : "request enabled");
            }
        }

        /** Removes the request from the manager and clears it in the target if it is enabled. */
        synchronized void delete() {
            if (deleted) {
                return;
            }
            synchronized (EventRequestManagerImpl.this) {
                requests(eventCmd).remove(this);
            }
            deleted = true;
            if (isEnabled) {
                clear();
            }
        }

        /** EventRequest.Set: kind, suspend policy, modifiers; the reply holds the new request id. */
        private void set() {
            PacketStream ps = new PacketStream(vm, JDWP.EventRequest.COMMAND_SET, JDWP.EventRequest.Set.COMMAND);
            ps.writeByte((byte) eventCmd);
            ps.writeByte(JDItoJDWPSuspendPolicy(suspendPolicy));
            ps.writeInt(filters.size());
            for (Object filter : filters) {
                ((Modifier) filter).write(ps);
            }
            roundTrip(ps);
            id = ps.readInt();
            isEnabled = true;
        }

        /** EventRequest.Clear: kind, request id. */
        private void clear() {
            PacketStream ps = new PacketStream(vm, JDWP.EventRequest.COMMAND_SET, JDWP.EventRequest.Clear.COMMAND);
            ps.writeByte((byte) eventCmd);
            ps.writeInt(id);
            roundTrip(ps);
            isEnabled = false;
        }
    }

    /** Carries a LocationOnly modifier for its location from the start. */
    class BreakpointRequestImpl extends EventRequestImpl implements BreakpointRequest {
        private final Location location;

        BreakpointRequestImpl(Location location) {
            super(JDWP.EventKind.BREAKPOINT);
            this.location = location;
            filters.add(Modifier.LocationOnly.create(location));
        }

        @Override
        public Location location() {
            return location;
        }
    }

    /** Request for ClassPrepare events, filtered by class, class pattern or source name. */
    class ClassPrepareRequestImpl extends EventRequestImpl implements ClassPrepareRequest {
        ClassPrepareRequestImpl() {
            super(JDWP.EventKind.CLASS_PREPARE);
        }
    }

    /** Request for ClassUnload events. */
    class ClassUnloadRequestImpl extends EventRequestImpl implements ClassUnloadRequest {
        ClassUnloadRequestImpl() {
            super(JDWP.EventKind.CLASS_UNLOAD);
        }
    }

    /** Request for MethodEntry events. */
    class MethodEntryRequestImpl extends EventRequestImpl implements MethodEntryRequest {
        MethodEntryRequestImpl() {
            super(JDWP.EventKind.METHOD_ENTRY);
        }
    }

    /**
     * Sent as METHOD_EXIT_WITH_RETURN_VALUE, as JDI clients ask for it from targets that can get
     * return values (every JDK since 6); the method exit list also holds the IDE's METHOD_EXIT ones.
     */
    class MethodExitRequestImpl extends EventRequestImpl implements MethodExitRequest {
        MethodExitRequestImpl() {
            super(JDWP.EventKind.METHOD_EXIT_WITH_RETURN_VALUE);
        }
    }

    /** Size and depth are kept as JDI values; the Step modifier carries the JDWP ones. */
    class StepRequestImpl extends EventRequestImpl implements StepRequest {
        private final ThreadReference thread;
        private final int size;
        private final int depth;

        StepRequestImpl(ThreadReference thread, int size, int depth) {
            super(JDWP.EventKind.SINGLE_STEP);
            this.thread = thread;
            this.size = size;
            this.depth = depth;
            filters.add(new Modifier((byte) JDWP.ModKind.STEP,
                    new Modifier.Step((ThreadReferenceImpl) thread, jdwpSize(size), jdwpDepth(depth))));
        }

        @Override
        public ThreadReference thread() {
            return thread;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public int depth() {
            return depth;
        }
    }

    /** JDI step size to JDWP StepSize (MIN 0, LINE 1). */
    private static int jdwpSize(int size) {
        switch (size) {
            case StepRequest.STEP_MIN:
                return 0;
            case StepRequest.STEP_LINE:
                return 1;
            default:
                throw new IllegalArgumentException("Invalid step size " + size);
        }
    }

    /** JDI step depth to JDWP StepDepth (INTO 0, OVER 1, OUT 2). */
    private static int jdwpDepth(int depth) {
        switch (depth) {
            case StepRequest.STEP_INTO:
                return 0;
            case StepRequest.STEP_OVER:
                return 1;
            case StepRequest.STEP_OUT:
                return 2;
            default:
                throw new IllegalArgumentException("Invalid step depth " + depth);
        }
    }

    private void roundTrip(PacketStream ps) {
        ps.send();
        try {
            ps.waitForReply();
        } catch (JDWPException e) {
            throw e.toJDIException();
        }
    }

    /** The live list of one kind; callers hold the manager's lock. */
    private List<EventRequestImpl> requests(int eventCmd) {
        int key = eventCmd == JDWP.EventKind.METHOD_EXIT ? JDWP.EventKind.METHOD_EXIT_WITH_RETURN_VALUE : eventCmd;
        return requestLists.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private synchronized <T extends EventRequestImpl> T add(T request) {
        requests(request.eventCmd()).add(request);
        return request;
    }

    private EventRequestImpl add(int eventCmd, int modKind, ModifierCommon filter) {
        EventRequestImpl request = new EventRequestImpl(eventCmd);
        request.filters.add(new Modifier((byte) modKind, filter));
        return add(request);
    }

    @Override
    public ClassPrepareRequest createClassPrepareRequest() {
        return add(new ClassPrepareRequestImpl());
    }

    @Override
    public BreakpointRequest createBreakpointRequest(Location location) {
        return add(new BreakpointRequestImpl(location));
    }

    @Override
    public StepRequest createStepRequest(ThreadReference thread, int size, int depth) {
        return add(new StepRequestImpl(thread, size, depth));
    }

    EventRequest createExceptionRequest(ReferenceType refType, boolean notifyCaught, boolean notifyUncaught) {
        return add(JDWP.EventKind.EXCEPTION, JDWP.ModKind.EXCEPTION_ONLY,
                new Modifier.ExceptionOnly((ReferenceTypeImpl) refType, notifyCaught, notifyUncaught));
    }

    EventRequest createThreadStartRequest() {
        return add(new EventRequestImpl(JDWP.EventKind.THREAD_START));
    }

    EventRequest createThreadDeathRequest() {
        return add(new EventRequestImpl(JDWP.EventKind.THREAD_DEATH));
    }

    ClassUnloadRequest createClassUnloadRequest() {
        return add(new ClassUnloadRequestImpl());
    }

    EventRequest createAccessWatchpointRequest(Field field) {
        return add(JDWP.EventKind.FIELD_ACCESS, JDWP.ModKind.FIELD_ONLY, fieldOnly(field));
    }

    EventRequest createModificationWatchpointRequest(Field field) {
        return add(JDWP.EventKind.FIELD_MODIFICATION, JDWP.ModKind.FIELD_ONLY, fieldOnly(field));
    }

    private static ModifierCommon fieldOnly(Field field) {
        return new Modifier.FieldOnly((ReferenceTypeImpl) field.declaringType(), ((FieldImpl) field).ref());
    }

    EventRequest createVMDeathRequest() {
        return add(new EventRequestImpl(JDWP.EventKind.VM_DEATH));
    }

    public MethodEntryRequest createMethodEntryRequest() {
        return add(new MethodEntryRequestImpl());
    }

    public MethodExitRequest createMethodExitRequest() {
        return add(new MethodExitRequestImpl());
    }

    EventRequest createMonitorContendedEnterRequest() {
        return add(new EventRequestImpl(JDWP.EventKind.MONITOR_CONTENDED_ENTER));
    }

    EventRequest createMonitorContendedEnteredRequest() {
        return add(new EventRequestImpl(JDWP.EventKind.MONITOR_CONTENDED_ENTERED));
    }

    EventRequest createMonitorWaitRequest() {
        return add(new EventRequestImpl(JDWP.EventKind.MONITOR_WAIT));
    }

    EventRequest createMonitorWaitedRequest() {
        return add(new EventRequestImpl(JDWP.EventKind.MONITOR_WAITED));
    }

    /** Disables the request if it is enabled (Clear) and drops it; a deleted request is left as is. */
    @Override
    public void deleteEventRequest(EventRequest eventRequest) {
        ((EventRequestImpl) eventRequest).delete();
    }

    void deleteEventRequests(List<? extends EventRequest> eventRequests) {
        for (EventRequest request : new ArrayList<>(eventRequests)) {
            deleteEventRequest(request);
        }
    }

    /** After the target's ClearAllBreakpoints: marks the breakpoint requests deleted, sends nothing. */
    synchronized void deleteAllBreakpointsLocally() {
        List<EventRequestImpl> breakpoints = requests(JDWP.EventKind.BREAKPOINT);
        for (EventRequestImpl request : breakpoints) {
            request.deleted = true;
            request.isEnabled = false;
        }
        breakpoints.clear();
    }

    /** The request of this JDWP event kind with this id; null for id 0 (no request) or none known. */
    synchronized EventRequest request(int eventCmd, int requestId) {
        if (requestId != 0) {
            for (EventRequestImpl request : requests(eventCmd)) {
                if (request.id == requestId) {
                    return request;
                }
            }
        }
        return null;
    }

    /** A copy of the requests of one JDWP event kind. */
    synchronized List<? extends EventRequest> requestList(int eventCmd) {
        return new ArrayList<>(requests(eventCmd));
    }

    @SuppressWarnings("unchecked")
    private synchronized <T extends EventRequest> List<T> typedList(int eventCmd) {
        return (List<T>) (List<?>) new ArrayList<>(requests(eventCmd));
    }

    List<BreakpointRequest> breakpointRequests() {
        return typedList(JDWP.EventKind.BREAKPOINT);
    }

    List<ClassPrepareRequest> classPrepareRequests() {
        return typedList(JDWP.EventKind.CLASS_PREPARE);
    }

    List<StepRequest> stepRequests() {
        return typedList(JDWP.EventKind.SINGLE_STEP);
    }

    static int JDWPtoJDISuspendPolicy(byte jdwpPolicy) {
        switch (jdwpPolicy) {
            case JDWP.SuspendPolicy.NONE:
                return EventRequest.SUSPEND_NONE;
            case JDWP.SuspendPolicy.EVENT_THREAD:
                return EventRequest.SUSPEND_EVENT_THREAD;
            case JDWP.SuspendPolicy.ALL:
                return EventRequest.SUSPEND_ALL;
            default:
                throw new IllegalArgumentException("Invalid JDWP suspend policy " + jdwpPolicy);
        }
    }

    static byte JDItoJDWPSuspendPolicy(int jdiPolicy) {
        switch (jdiPolicy) {
            case EventRequest.SUSPEND_NONE:
                return JDWP.SuspendPolicy.NONE;
            case EventRequest.SUSPEND_EVENT_THREAD:
                return JDWP.SuspendPolicy.EVENT_THREAD;
            case EventRequest.SUSPEND_ALL:
                return JDWP.SuspendPolicy.ALL;
            default:
                throw new IllegalArgumentException("Invalid suspend policy " + jdiPolicy);
        }
    }
}
