/*
 * Rewrites Event.Composite packets from the VM before they reach the IDE. The packet is parsed
 * into an event set, the event manager chooses which events to expose, and events that cannot be
 * traced to an IDE request are dropped. A new composite is then built from the raw bytes of the
 * surviving events, with request ids patched to the ones the IDE knows and the suspend policy
 * recomputed from the requests. ClassPrepare events for class names flagged by RebelConventions
 * get their signature rewritten, and may be preceded by a separate ClassUnload packet handed to
 * the caller's consumer.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.event.ClassPrepareEvent;
import com.talnolio.api.jdi.event.Event;
import com.talnolio.api.jdi.request.BreakpointRequest;
import com.talnolio.api.jdi.request.ClassPrepareRequest;
import com.talnolio.api.jdi.request.ClassUnloadRequest;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.api.jdi.request.MethodEntryRequest;
import com.talnolio.api.jdi.request.MethodExitRequest;
import com.talnolio.api.jdi.request.StepRequest;
import com.talnolio.jdi.EventRequestManagerImpl.EventRequestImpl;
import com.talnolio.jdi.util.FakeId;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.TypeUtil;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ZTEventInterceptor {
    
    private static final Logger log = Logger.getLogger("event");
    
    private VirtualMachineCustomization vm;

    public ZTEventInterceptor(VirtualMachineCustomization vm) {
        this.vm = vm;
    }

    /**
     * Returns the rebuilt packet, or null when no event survives filtering, or the packet
     * unchanged when it is not a composite event or no VirtualMachineImpl is available yet.
     */
    public Packet intercept(Packet packet, Consumer<Packet> additionalPacketConsumer) {
        if (packet.cmdSet == JDWP.Event.COMMAND_SET && packet.cmd == JDWP.Event.Composite.COMMAND) {
            VirtualMachineImpl virtualMachine = vm.getVirtualMachine();
            if (virtualMachine != null) {
                EventSetImpl eventSet = new EventSetImpl(virtualMachine, packet);
                eventSet.build();
                for (Event event : eventSet) {
                    // Events without a request, such as a VM start event, are logged with request
                    // id 0.
                    int id = event.request() != null ? ((EventRequestImpl) event.request()).id : 0;
                    log.log("> Event "+event.getClass().getSimpleName()+", request "+id+", suspend "+eventSet.suspendPolicy());
                }
                // The event manager returns the subset of events to expose, which may be empty.
                List<Event> exposedEvents = vm.eventManager().handleEvents(eventSet);
                // verify and filter out events that cannot be sent to IDE
                exposedEvents = exposedEvents.stream()
                    .filter(e -> canBeSentToIde(e))
                    .collect(Collectors.toList());
                if (exposedEvents.isEmpty()) {
                    log.log("No events to send to IDE");
                    return null;
                }
                // The same packet is parsed a second time to get each event's start offset, so the
                // raw bytes of each event can be copied out unchanged.
                JDWP.Event.Composite originalComposite = new JDWP.Event.Composite(virtualMachine, new PacketStream(virtualMachine, packet));
                // Scratch stream whose command set and command are 0; only its committed data
                // bytes are used, as the body after the header written below.
                PacketStream psIdeEvents = new PacketStream(virtualMachine, 0, 0);
                // JDWP suspend policies rise from NONE=0 through EVENT_THREAD=1 to ALL=2, and the
                // loop keeps the highest among exposed requests: policies 1 and 2 give 2. Events
                // without a request add nothing, so a set made only of such events is sent with
                // policy 0.
                int suspendPolicy = 0;

                for (Event event : exposedEvents) {
                    // The index found in eventSet is used against originalComposite.events, which
                    // relies on both holding the events in packet order.
                    int origIndex = eventSet.indexOf(event);
                    byte[] eventData = ZTJdwpHelper.getEventBytes(packet, originalComposite, origIndex);
                    if (event instanceof ClassPrepareEvent) {
                        eventData = fixClassPrepareForReloadedClass((ClassPrepareEvent) event, eventData, virtualMachine, additionalPacketConsumer);
                    }
                    EventRequestImpl eventRequest = (EventRequestImpl) event.request();
                    int id = eventRequest != null ? eventRequest.id : 0;
                    log.log("< Event "+event.getClass().getSimpleName()+", request "+id);
                    if (eventRequest != null) {
                        // Precedence for the id the IDE sees: the proxy's internal request is
                        // first replaced by the original request it stands for, and that request's
                        // JrIdeRequestId property, when present, overrides its id.
                        EventRequestImpl originalRequest = getOriginalRequest(event);
                        if (originalRequest != null) {
                            eventRequest = originalRequest;
                        }
                        int originalId = eventRequest.id;
                        Integer ideRequestId = (Integer) eventRequest.getProperty("JrIdeRequestId");
                        if (ideRequestId != null) {
                            originalId = ideRequestId;    
                        }
                        // An id of 0 is never written, and the bytes are left alone when the id
                        // already matches.
                        if (originalId != id && originalId != 0) {
                            log.log("Replacing request id of " + eventInfo(event) + " by " + originalId);
                            // Each event's bytes start with a one-byte event kind followed by the
                            // four-byte request id, so the id is overwritten at offset 1.
                            PacketStream.writeInt(eventData, 1, originalId);
                        }
                        suspendPolicy = Math.max(suspendPolicy, eventRequest.suspendPolicy());
                    }
                    psIdeEvents.writeByteArray(eventData);
                }
                if (suspendPolicy != eventSet.suspendPolicy()) {
                    log.log("Suspend policy is changed to "+suspendPolicy);
                }
                PacketStream psIde = new PacketStream(virtualMachine, JDWP.Event.COMMAND_SET, JDWP.Event.Composite.COMMAND);
                psIde.writeByte((byte) suspendPolicy);
                // The count matches the bytes written, since the loop appends exactly one event
                // blob per exposed event.
                psIde.writeInt(exposedEvents.size()); /*numevents*/
                psIde.writeByteArray(psIdeEvents.commit().data);
                psIde.commit();
                Packet idePacket = psIde.pkt;
                // The rebuilt packet keeps the original packet id.
                idePacket.id = packet.id;
                return idePacket;
            }
        }
        return packet;
    }

    /**
     * Only events whose class name matches RebelConventions are rewritten; every other event's
     * bytes are returned as they came in. The event bytes are wrapped in a throwaway packet so the
     * ClassPrepare fields can be parsed after the leading event-kind byte.
     */
    private byte[] fixClassPrepareForReloadedClass(ClassPrepareEvent cpe, byte[] eventData,
        VirtualMachineImpl virtualMachine, Consumer<Packet> additionalPacketConsumer) {
        
        if (RebelConventions.isRebelClassName(cpe.referenceType().name())) {
            Packet pSrc = new Packet();
            pSrc.data = eventData;
            PacketStream psSrc = new PacketStream(virtualMachine, pSrc);
            byte eventKind = psSrc.readByte();
            JDWP.Event.Composite.Events.ClassPrepare classPrepare =
                    new JDWP.Event.Composite.Events.ClassPrepare(virtualMachine, psSrc);

            String unInstrumentedSignature = TypeUtil.fixTypeDesc(classPrepare.signature);
            // A synthetic unload is sent when no generic class prepare request exists, or when
            // this event came from that generic request, and then only if a generic class unload
            // request exists to carry its id.
            if (vm.getGenericClassPrepareRequest() == null || 
                    (cpe.request() != null && 
                    cpe.request() == vm.getGenericClassPrepareRequest())) {
                ClassUnloadRequest genericClassUnloadRequest = vm.getGenericClassUnloadRequest();
                if (genericClassUnloadRequest != null) {
                    log.log("Sending ClassUnloadEvent for "+unInstrumentedSignature+" to IDE");
                    PacketStream psUnload = new PacketStream(virtualMachine, JDWP.Event.COMMAND_SET, JDWP.Event.Composite.COMMAND);
                    // Suspend policy 0 (NONE) with one event, followed by the CLASS_UNLOAD kind
                    // byte, the request id and the signature.
                    psUnload.writeByte((byte) 0); //suspend
                    psUnload.writeInt(1);  //numevents
                    psUnload.writeByte((byte) JDWP.EventKind.CLASS_UNLOAD); // eventkind
                    psUnload.writeInt(((EventRequestImpl) genericClassUnloadRequest).id);
                    psUnload.writeString(unInstrumentedSignature);
                    psUnload.commit();
                    Packet unloadEvtPacket = psUnload.pkt;
                    // The synthetic packet gets a fresh id from FakeId, because it answers no
                    // command from the VM.
                    unloadEvtPacket.id = FakeId.instance.generate();
                    log.log("< Event ClassUnloadEventImpl, request " + ((EventRequestImpl) genericClassUnloadRequest).id);
                    // The unload packet is handed over during intercept, before the rebuilt
                    // composite containing the matching ClassPrepare is returned.
                    additionalPacketConsumer.accept(unloadEvtPacket);
                }
            }
            log.log("Sending ClassPrepareEvent for "+unInstrumentedSignature+" to IDE");
            // Re-encodes the event with the same fields in the same order and only the signature
            // replaced. The request id therefore stays at offset 1, where intercept may still
            // patch it.
            PacketStream psTgt = new PacketStream(virtualMachine, 0, 0);
            psTgt.writeByte(eventKind);
            psTgt.writeInt(classPrepare.requestID);
            psTgt.writeObjectRef(classPrepare.thread.ref());
            psTgt.writeByte(classPrepare.refTypeTag);
            psTgt.writeClassRef(classPrepare.typeID);
            psTgt.writeString(unInstrumentedSignature);
            psTgt.writeInt(classPrepare.status);
            return psTgt.commit().data;
        }
        return eventData;
    }

    /**
     * Builds a log label from the event's class name and its request id, or the text "null" when
     * the event has no request.
     */
    private static String eventInfo(Event event) {
        return event.getClass().getSimpleName()+" "+
                (event.request() != null ? ((EventRequestImpl) event.request()).id : "null");
    }
    
    /**
     * Allows an event when it has no request, when its request carries the JrIdeRequest property,
     * or when the original request behind it carries that property; anything else is logged and
     * dropped.
     */
    private boolean canBeSentToIde(Event e) {
        EventRequest request = e.request();
        if (request == null) {
            // Example: VMStartEvent
            return true;
        }
        if (request.getProperty("JrIdeRequest") != null) {
            // Example: breakpoint set in IDE
            return true;
        }
        EventRequestImpl originalRequest = getOriginalRequest(e);
        if (originalRequest != null) {
            if (originalRequest.getProperty("JrIdeRequest") != null) {
                // Example: class prepare request set by IDE
                return true;
            }
        }
        log.log("WARN: exposed event "+eventInfo(e)+" cannot be sent to IDE!");
        return false;
    }
    
    /**
     * Looks up, by request kind, the manager that maps a proxy-created request back to the request
     * it replaced. Class prepare, breakpoint, step and method entry/exit requests each have a
     * manager; any other kind, or a request with no mapping, yields null.
     */
    private EventRequestImpl getOriginalRequest(Event event) {
        EventRequestImpl originalRequest = null;
        if (event.request() instanceof ClassPrepareRequest) {
            originalRequest = (EventRequestImpl) vm.classPrepareManager().originalClassPrepareRequest(event.request());
        } else if (event.request() instanceof BreakpointRequest) {
            originalRequest = (EventRequestImpl) vm.breakpointManager().originalBreakpointRequest(event.request());
        } else if (event.request() instanceof StepRequest) {
            originalRequest = (EventRequestImpl) vm.stepManager().originalRequest(event.request());
        } else if (event.request() instanceof MethodEntryRequest || event.request() instanceof MethodExitRequest) {
            originalRequest = (EventRequestImpl) vm.methodBreakpointManager().findOriginalRequest(event.request());
        }
        return originalRequest;
    }

}
