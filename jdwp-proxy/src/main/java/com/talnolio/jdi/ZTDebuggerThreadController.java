/*
 * Keeps one thread of the debugged VM, held in debuggerThread, suspended while VM-wide suspend and
 * resume traffic passes through. Before a VirtualMachine.Resume command it raises that thread's
 * suspend count to at least 2, so the resume, which lowers every thread's count by one, still
 * leaves it suspended. A VirtualMachine.Suspend command is remembered by packet id, and when its
 * reply arrives the thread's count is trimmed to 1. Events with suspend policy ALL trim it to 1 in
 * the same way. All three handlers are synchronized and share the commandPackets map.
 */
package com.talnolio.jdi;

import com.talnolio.jdi.monitor.ThreadsMonitor;
import com.talnolio.jdi.util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZTDebuggerThreadController {
    
    private static final Logger log = Logger.getLogger("dbgthrctl");
    
    /**
     * Pending VirtualMachine.Suspend commands keyed by packet id, so a later reply can be matched
     * to them, since a reply carries only the id and not the command; entries are added only in
     * onVmCommandPacket and removed in onVmReplyPacket.
     */
    private Map<Integer,Packet> commandPackets = new ConcurrentHashMap<Integer,Packet>();
    
    private final ThreadReferenceImpl debuggerThread;
    
    /**
     * Per-thread re-entry flag: if suspendCount() or suspend() calls made while handling a Resume
     * come back through onVmCommandPacket on the same thread, they are ignored instead of being
     * intercepted again.
     */
    private ThreadLocal<Boolean> nested = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return false;
        };
    };
    
    public ZTDebuggerThreadController(ThreadReferenceImpl debuggerThread) {
        this.debuggerThread = debuggerThread;
    }

    public synchronized void onVmCommandPacket(Packet packet) {
        if (nested.get()) return;
        if (packet.cmdSet == JDWP.VirtualMachine.COMMAND_SET && packet.cmd == JDWP.VirtualMachine.Resume.COMMAND) {
            nested.set(true);
            try {
                int suspendCount = debuggerThread.suspendCount();
                log.log("Intercepting VirtualMachine.Resume debugger thread suspended: "+suspendCount);
                // Raises the count to at least 2: a count of 0 gives two suspends, 1 gives one,
                // and 2 or more gives none.
                for (int i = suspendCount; i < 2; i++) {
                    log.log("Suspending debugger thread");
                    debuggerThread.suspend();
                }
                ThreadsMonitor.verificationLog("BEFORE VM RESUME", debuggerThread.virtualMachine());
            } finally {
                // Cleared in finally so that an exception from suspend() cannot leave this thread
                // ignoring every later command.
                nested.set(false);
            }
        } else if (packet.cmdSet == JDWP.VirtualMachine.COMMAND_SET && packet.cmd == JDWP.VirtualMachine.Suspend.COMMAND) {
            commandPackets.put(packet.id, packet);
        }
    }

    public synchronized void onVmReplyPacket(Packet packet) {
        // remove consumes the stored command, so a second reply with the same id, or a reply to a
        // command that was never stored, yields null and is ignored.
        Packet commandPacket = commandPackets.remove(packet.id);
        if (commandPacket != null && commandPacket.cmd == JDWP.VirtualMachine.Suspend.COMMAND) {
            int suspendCount = debuggerThread.suspendCount();
            log.log("Intercepting VirtualMachine.Suspend debugger thread suspended: "+suspendCount);
            // Lowers the count to 1: a count of 3 gives two resumes, while a count of 0 or 1
            // leaves the thread unchanged.
            for (int i = suspendCount; i > 1; i--) {
                log.log("Resuming debugger thread");
                debuggerThread.resume();
            }
            ThreadsMonitor.verificationLog("AFTER VM SUSPEND", debuggerThread.virtualMachine());
        }
    }

    public synchronized void onVmEventPacket(Packet packet) {
        VirtualMachineImpl vm = (VirtualMachineImpl) debuggerThread.virtualMachine();
        PacketStream packetStream = new PacketStream(vm, packet);
        // The first byte of an Event.Composite body is its suspend policy, so only this byte is
        // read from the event packet.
        byte suspendPolicy = packetStream.readByte();
        if (suspendPolicy == JDWP.SuspendPolicy.ALL) {
            int suspendCount = debuggerThread.suspendCount();
            log.log("Event (Suspend policy ALL) debugger thread suspended: "+suspendCount);
            for (int i = suspendCount; i > 1; i--) {
                debuggerThread.resume();
            }
            ThreadsMonitor.verificationLog("ON EVENT (SUSPEND=ALL)", debuggerThread.virtualMachine());
        }
    }

}
