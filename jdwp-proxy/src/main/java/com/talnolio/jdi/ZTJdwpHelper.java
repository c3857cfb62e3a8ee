/*
 * Static helpers for packets the proxy builds itself and for slicing composite events. They read
 * request ids from parsed events, create reply streams and error replies that keep the request's
 * id, and copy the raw bytes of one event out of a composite packet.
 */
package com.talnolio.jdi;

public class ZTJdwpHelper {
    
    /**
     * Reads requestID from the event body, cast to the type for its kind. A kind that no case
     * covers returns 0.
     */
    public static int getEventRequestId(JDWP.Event.Composite.Events ev) {
        int requestID = 0;
        switch (ev.eventKind) {
            case JDWP.EventKind.SINGLE_STEP:
                requestID = ((JDWP.Event.Composite.Events.SingleStep)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.BREAKPOINT:
                requestID = ((JDWP.Event.Composite.Events.Breakpoint)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.METHOD_ENTRY:
                requestID = ((JDWP.Event.Composite.Events.MethodEntry)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.METHOD_EXIT:
                requestID = ((JDWP.Event.Composite.Events.MethodExit)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.METHOD_EXIT_WITH_RETURN_VALUE:
                requestID = ((JDWP.Event.Composite.Events.MethodExitWithReturnValue)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.MONITOR_CONTENDED_ENTER:
                requestID = ((JDWP.Event.Composite.Events.MonitorContendedEnter)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.MONITOR_CONTENDED_ENTERED:
                requestID = ((JDWP.Event.Composite.Events.MonitorContendedEntered)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.MONITOR_WAIT:
                requestID = ((JDWP.Event.Composite.Events.MonitorWait)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.MONITOR_WAITED:
                requestID = ((JDWP.Event.Composite.Events.MonitorWaited)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.EXCEPTION:
                requestID = ((JDWP.Event.Composite.Events.Exception)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.THREAD_START:
                requestID = ((JDWP.Event.Composite.Events.ThreadStart)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.THREAD_DEATH:
                requestID = ((JDWP.Event.Composite.Events.ThreadDeath)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.CLASS_PREPARE:
                requestID = ((JDWP.Event.Composite.Events.ClassPrepare)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.CLASS_UNLOAD:
                requestID = ((JDWP.Event.Composite.Events.ClassUnload)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.FIELD_ACCESS:
                requestID = ((JDWP.Event.Composite.Events.FieldAccess)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.FIELD_MODIFICATION:
                requestID = ((JDWP.Event.Composite.Events.FieldModification)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.VM_START:
                requestID = ((JDWP.Event.Composite.Events.VMStart)ev.aEventsCommon).requestID;
                break;
            case JDWP.EventKind.VM_DEATH:
                requestID = ((JDWP.Event.Composite.Events.VMDeath)ev.aEventsCommon).requestID;
                break;
        }
        return requestID;
    }
    
    /**
     * The stream is created with command set and command 0. Its packet takes the request's id and
     * the Reply flag, and the caller writes the body and calls commit.
     */
    public static PacketStream createResponsePacketStream(VirtualMachineImpl vm, Packet packet) {
        PacketStream ps = new PacketStream(vm, 0, 0);
        ps.pkt.id = packet.id;
        ps.pkt.flags = Packet.Reply;
        return ps;
    }
    
    /**
     * Copies event k's bytes from its start offset up to the next event's start, or up to the end
     * of the packet data for the last event. With events starting at 5 and 40 in 70 bytes of data,
     * k=0 gives 35 bytes and k=1 gives 30. k must index an existing event.
     */
    public static byte[] getEventBytes(Packet packet, JDWP.Event.Composite composite, int k) {
        JDWP.Event.Composite.Events[] events = composite.events;
        JDWP.Event.Composite.Events ev = events[k];
        int nextStartPos = k < events.length - 1 ? events[k+1].startPos: packet.data.length;
        byte[] eventData = new byte[nextStartPos-ev.startPos];
        System.arraycopy(packet.data, ev.startPos, eventData, 0, eventData.length);
        return eventData;
    }

    /**
     * True for any packet without the Reply flag, that is, any command packet; false for replies.
     */
    public static boolean isVMCommand(Packet packet) {
        return (packet.flags & Packet.Reply) == 0;
    }

    /**
     * Builds a reply with the request's id, the error code narrowed to short, and no data.
     */
    public static Packet createErrorPacket(Packet requestPacket, int errorCode) {
        Packet errPacket = new Packet();
        errPacket.id = requestPacket.id;
        errPacket.flags = Packet.Reply;
        errPacket.errorCode = (short) errorCode;
        return errPacket;
    }

}
