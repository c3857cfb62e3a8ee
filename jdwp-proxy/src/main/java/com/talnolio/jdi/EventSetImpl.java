/*
 * Turns one raw JDWP composite event packet into a list of event objects. The constructor only
 * stores the VM and the packet; `build()` must run before the list has contents or the suspend
 * policy means anything. `build()` decodes the packet, looks up each event's local request and
 * adds one event object per packet entry. `resume()` later uses the stored suspend policy and the
 * events' threads to undo the target's suspension. The inner event classes form a chain: a base
 * holding the request, a threaded level adding the thread, and a locatable level adding the code
 * location.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.event.BreakpointEvent;
import com.talnolio.api.jdi.event.ClassPrepareEvent;
import com.talnolio.api.jdi.event.Event;
import com.talnolio.api.jdi.event.EventSet;
import com.talnolio.api.jdi.event.ExceptionEvent;
import com.talnolio.api.jdi.event.LocatableEvent;
import com.talnolio.api.jdi.event.MethodEntryEvent;
import com.talnolio.api.jdi.event.MethodExitEvent;
import com.talnolio.api.jdi.event.StepEvent;
import com.talnolio.api.jdi.event.ThreadDeathEvent;
import com.talnolio.api.jdi.event.ThreadStartEvent;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.jdi.JDWP.Event.Composite.Events;

import java.util.ArrayList;

/**
 * The events of one JDWP composite event packet, in packet order, each with the local request of
 * its kind and id (null when none is known, e.g. for the VMStart and VMDeath events the target
 * sends on its own).
 */
public class EventSetImpl extends ArrayList<Event> implements EventSet {

    private static final long serialVersionUID = 1L;

    /**
     * Used to decode the packet, find requests and resolve types, and to resume the target; also
     * returned by every inner event's `virtualMachine()`.
     */
    private final VirtualMachineImpl vm;
    /**
     * Raw packet, read once by `build()`.
     */
    private final Packet pkt;
    /**
     * Raw JDWP suspend-policy byte taken from the composite header; it stays at its default 0
     * until `build()` runs.
     */
    private byte suspendPolicy;

    public EventSetImpl(VirtualMachineImpl vm, Packet pkt) {
        this.vm = vm;
        this.pkt = pkt;
    }

    /** Parses the composite packet; sends no command to the target. */
    void build() {
        // All decoding of the packet's fields happens inside this constructor, which reads from a
        // stream over the stored packet.
        JDWP.Event.Composite composite = new JDWP.Event.Composite(vm, new PacketStream(vm, pkt));
        suspendPolicy = composite.suspendPolicy;
        // The cast requires the VM's request manager to be this package's implementation, which
        // can map a kind plus request id back to a request.
        EventRequestManagerImpl requestManager = (EventRequestManagerImpl) vm.eventRequestManager();
        for (Events evt : composite.events) {
            // The request comes from the event's kind and the id read by the helper; it is null
            // when no local request matches. If `createEvent` throws, events added before it stay
            // in the list.
            add(createEvent(evt, requestManager.request(evt.eventKind, ZTJdwpHelper.getEventRequestId(evt))));
        }
    }

    /**
     * Builds one event from a decoded entry, choosing the class by event kind; the thread and
     * location are pulled from the shared common part before the switch.
     */
    private Event createEvent(Events evt, EventRequest request) {
        Object c = evt.aEventsCommon;
        // Stays null for entries whose common part carries no thread, such as class unload or VM
        // death.
        ThreadReference thread = c instanceof Events.Threaded ? ((Events.Threaded) c).thread : null;
        // Both located and monitor entries carry a location; any other entry leaves it null.
        Location location = c instanceof Events.Located ? ((Events.Located) c).location
                : c instanceof Events.Monitor ? ((Events.Monitor) c).location : null;
        switch (evt.eventKind) {
            case JDWP.EventKind.SINGLE_STEP:
                return new StepEventImpl(request, thread, location);
            case JDWP.EventKind.BREAKPOINT:
                return new BreakpointEventImpl(request, thread, location);
            case JDWP.EventKind.METHOD_ENTRY:
                return new MethodEntryEventImpl(request, thread, location);
            case JDWP.EventKind.METHOD_EXIT:
            // Both exit kinds become the same object, and no return value is kept.
            case JDWP.EventKind.METHOD_EXIT_WITH_RETURN_VALUE:
                return new MethodExitEventImpl(request, thread, location);
            case JDWP.EventKind.MONITOR_CONTENDED_ENTER:
                return new MonitorContendedEnterEventImpl(request, thread, location);
            case JDWP.EventKind.MONITOR_CONTENDED_ENTERED:
                return new MonitorContendedEnteredEventImpl(request, thread, location);
            case JDWP.EventKind.MONITOR_WAIT:
                return new MonitorWaitEventImpl(request, thread, location);
            case JDWP.EventKind.MONITOR_WAITED:
                return new MonitorWaitedEventImpl(request, thread, location);
            case JDWP.EventKind.EXCEPTION:
                // Assumes an EXCEPTION entry's common part is an `Events.Exception`; any other
                // type would raise a ClassCastException here.
                return new ExceptionEventImpl(request, thread, location, ((Events.Exception) c).exception);
            case JDWP.EventKind.FIELD_ACCESS:
                return new AccessWatchpointEventImpl(request, thread, location);
            case JDWP.EventKind.FIELD_MODIFICATION:
                return new ModificationWatchpointEventImpl(request, thread, location);
            case JDWP.EventKind.THREAD_START:
                return new ThreadStartEventImpl(request, thread);
            case JDWP.EventKind.THREAD_DEATH:
                return new ThreadDeathEventImpl(request, thread);
            case JDWP.EventKind.VM_START:
                return new VMStartEventImpl(request, thread);
            case JDWP.EventKind.CLASS_PREPARE: {
                Events.ClassPrepare e = (Events.ClassPrepare) c;
                // The prepared class is resolved during the build, from the type id, tag and
                // signature the packet carries.
                return new ClassPrepareEventImpl(request, thread, vm.referenceType(e.typeID, e.refTypeTag, e.signature));
            }
            case JDWP.EventKind.CLASS_UNLOAD:
                // Carries only the request: no thread, location or class is kept.
                return new ClassUnloadEventImpl(request);
            case JDWP.EventKind.VM_DEATH:
                return new VMDeathEventImpl(request);
            default:
                // An unrecognised kind stops `build()` at this entry.
                throw new IllegalArgumentException("Unknown JDWP event kind " + evt.eventKind);
        }
    }

    @Override
    public int suspendPolicy() {
        // Maps the raw byte to the API's constant; before `build()` it converts the default 0.
        return EventRequestManagerImpl.JDWPtoJDISuspendPolicy(suspendPolicy);
    }

    /**
     * Resumes what the target suspended for this set: all threads (ALL), the event thread
     * (EVENT_THREAD) or nothing (NONE).
     */
    public void resume() {
        // Any policy other than ALL or EVENT_THREAD, including NONE, resumes nothing.
        switch (suspendPolicy) {
            case JDWP.SuspendPolicy.ALL:
                vm.resume();
                break;
            case JDWP.SuspendPolicy.EVENT_THREAD:
                // Events with no thread are skipped, as are threaded events whose thread is null.
                // Only the first suitable thread is resumed, and only once.
                for (Event event : this) {
                    if (event instanceof ThreadedEventImpl && ((ThreadedEventImpl) event).thread != null) {
                        ((ThreadedEventImpl) event).thread.resume();
                        // Leaves only the loop, so at most one `resume()` is sent for the set.
                        break;
                    }
                }
                break;
        }
    }

    /** Base of the events: the local request of the event (null if none is known). */
    private class EventImpl implements Event {
        /**
         * Null when no local request matched the event's kind and id.
         */
        private final EventRequest request;

        EventImpl(EventRequest request) {
            this.request = request;
        }

        @Override
        public EventRequest request() {
            return request;
        }

        @Override
        public VirtualMachine virtualMachine() {
            return vm;
        }
    }

    /** An event that happened in a thread (null if a debugger system thread of the target). */
    private class ThreadedEventImpl extends EventImpl {
        /**
         * Package-visible so `resume()` can read it directly without calling the accessor.
         */
        final ThreadReference thread;

        ThreadedEventImpl(EventRequest request, ThreadReference thread) {
            super(request);
            this.thread = thread;
        }

        public ThreadReference thread() {
            return thread;
        }
    }

    /** An event at a code location in a thread. */
    private class LocatableEventImpl extends ThreadedEventImpl implements LocatableEvent {
        /**
         * Null when the decoded entry had no located or monitor part.
         */
        private final Location location;

        LocatableEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread);
            this.location = location;
        }

        @Override
        public Location location() {
            return location;
        }
    }

    private class StepEventImpl extends LocatableEventImpl implements StepEvent {
        StepEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    private class BreakpointEventImpl extends LocatableEventImpl implements BreakpointEvent {
        BreakpointEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    private class MethodEntryEventImpl extends LocatableEventImpl implements MethodEntryEvent {
        MethodEntryEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }

        @Override
        public Method method() {
            // Derived from the stored location rather than kept separately, so it depends on the
            // location being set.
            return location().method();
        }
    }

    private class MethodExitEventImpl extends LocatableEventImpl implements MethodExitEvent {
        MethodExitEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }

        @Override
        public Method method() {
            // Like method entry, the method comes from the location; no return value is held.
            return location().method();
        }
    }

    private class ExceptionEventImpl extends LocatableEventImpl implements ExceptionEvent {
        /**
         * The thrown object as decoded from the packet.
         */
        private final ObjectReference exception;

        ExceptionEventImpl(EventRequest request, ThreadReference thread, Location location, ObjectReference exception) {
            super(request, thread, location);
            this.exception = exception;
        }

        @Override
        public ObjectReference exception() {
            return exception;
        }
    }

    /**
     * Implements only `LocatableEvent`; no monitor object is passed in or kept.
     */
    private class MonitorContendedEnterEventImpl extends LocatableEventImpl {
        MonitorContendedEnterEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    private class MonitorContendedEnteredEventImpl extends LocatableEventImpl {
        MonitorContendedEnteredEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    private class MonitorWaitEventImpl extends LocatableEventImpl {
        MonitorWaitEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    private class MonitorWaitedEventImpl extends LocatableEventImpl {
        MonitorWaitedEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    /**
     * Holds only the request, thread and location; no field or value is stored.
     */
    private class AccessWatchpointEventImpl extends LocatableEventImpl {
        AccessWatchpointEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    private class ModificationWatchpointEventImpl extends LocatableEventImpl {
        ModificationWatchpointEventImpl(EventRequest request, ThreadReference thread, Location location) {
            super(request, thread, location);
        }
    }

    private class ThreadStartEventImpl extends ThreadedEventImpl implements ThreadStartEvent {
        ThreadStartEventImpl(EventRequest request, ThreadReference thread) {
            super(request, thread);
        }
    }

    private class ThreadDeathEventImpl extends ThreadedEventImpl implements ThreadDeathEvent {
        ThreadDeathEventImpl(EventRequest request, ThreadReference thread) {
            super(request, thread);
        }
    }

    /**
     * Keeps the thread from the packet but implements no start-specific interface.
     */
    private class VMStartEventImpl extends ThreadedEventImpl {
        VMStartEventImpl(EventRequest request, ThreadReference thread) {
            super(request, thread);
        }
    }

    private class ClassPrepareEventImpl extends ThreadedEventImpl implements ClassPrepareEvent {
        /**
         * Already resolved through the VM during `build()`.
         */
        private final ReferenceType referenceType;

        ClassPrepareEventImpl(EventRequest request, ThreadReference thread, ReferenceType referenceType) {
            super(request, thread);
            this.referenceType = referenceType;
        }

        @Override
        public ReferenceType referenceType() {
            return referenceType;
        }
    }

    /**
     * Holds only the request; no class signature is kept.
     */
    private class ClassUnloadEventImpl extends EventImpl {
        ClassUnloadEventImpl(EventRequest request) {
            super(request);
        }
    }

    private class VMDeathEventImpl extends EventImpl {
        VMDeathEventImpl(EventRequest request) {
            super(request);
        }
    }
}
