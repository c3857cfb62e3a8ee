/*
 * Sits between an IDE client and a debug target, relaying JDWP packets both ways while
 * interceptors may answer or rewrite them. Outside threads call handleClientRequest and
 * handleServerResponse. Client commands are queued for a single IDE request thread and target
 * events for a single event thread, so each stream keeps its order. Replies are matched to
 * requests by ID: non-negative IDs wake the IDE thread waiting in processIdeRequestPacket, and
 * negative IDs complete requests the proxy sent itself through sendProxyOriginatedRequest. Each
 * outgoing stream is written under its own lock, and close interrupts and joins both worker
 * threads.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.VMDisconnectedException;
import com.talnolio.jdi.monitor.ThreadsMonitor;
import com.talnolio.jdi.util.DecodedPacket;
import com.talnolio.jdi.util.IDSizes;
import com.talnolio.jdi.util.log.Logger;
import com.talnolio.jdwpproxy.JdwpProxyThreadFactory;
import com.talnolio.jdwpproxy.PacketIO;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Helps with multiplexing JDWP packets and intercepting JDWP commands. Please note that the
 * methods of this class are expected to be called concurrently from several threads, so the implementation must be
 * thread-safe.
 */
public class ZTDebugSession implements Closeable {

    private static final Logger log = Logger.getLogger("sess");

    private final DataInputStream clientIn;
    private final DataOutputStream clientOut;
    private final DataInputStream targetIn;
    private final DataOutputStream targetOut;
    /**
     * One lock per outgoing stream, so concurrent writers cannot interleave the bytes of two
     * packets.
     */
    private final Object writeToTargetLock = new Object();
    private final Object writeToClientLock = new Object();

    /**
     * Filled by handleClientRequest and drained by one thread, so client commands are handled
     * strictly one after another; a slow target reply holds back the commands queued behind it.
     */
    private final BlockingQueue<Packet> ideRequestPackets = new LinkedBlockingQueue<>();
    private final BlockingQueue<Packet> eventPackets = new LinkedBlockingQueue<>();
    private final Thread ideRequestPacketsThread;
    private final Thread eventThread;
    /**
     * Built once by createVirtualMachine, when the VM interceptor first asks for it.
     */
    private VirtualMachineImpl virtualMachine;

    // pending client and proxy original requests
    private final Map<Integer, Packet> pendingClientRequests = new ConcurrentHashMap<>();
    /**
     * pendingClientRequests holds forwarded IDE commands by ID until the target replies, and the
     * reply then moves to pendingRepliesForClient for the waiting IDE thread. pendingOurRequests
     * plays the same role for proxy requests, whose reply is copied into the request packet
     * itself.
     */
    private final Map<Integer, Packet> pendingRepliesForClient = new ConcurrentHashMap<>();
    private final Map<Integer, Packet> pendingOurRequests = new ConcurrentHashMap<>();

    /**
     * Checked before each interception step; while it disallows interception, packets pass through
     * untouched.
     */
    private final ZTSessionState sessionState = new ZTSessionState();
    /**
     * Keyed by JDWP command set. It is a plain HashMap, filled in the constructor before the
     * worker threads start and only read afterwards.
     */
    private final Map<Integer, ZTCommandInterceptor> commandInterceptors = new HashMap<>();

    /**
     * Shared by most of the interceptors below. It receives this::createVirtualMachine to obtain
     * the session's VirtualMachineImpl.
     */
    private final ZTVirtualMachineInterceptor virtualMachineInterceptor =
        new ZTVirtualMachineInterceptor(sessionState, this::createVirtualMachine);

    private final ZTEventInterceptor eventInterceptor = new ZTEventInterceptor(virtualMachineInterceptor);

    /**
     * Sees the raw bytes of packets in both directions, but only while enabled. It gets its ID
     * sizes from createVirtualMachine.
     */
    private final ThreadsMonitor threadsMonitor = new ThreadsMonitor();

    public ZTDebugSession(DataInputStream clientIn, DataOutputStream clientOut, DataInputStream targetIn,
            DataOutputStream targetOut) {
        // Interceptors are registered before the threads start, so the IDE thread never sees a
        // partly filled map.
        initCommandInterceptors();

        this.clientIn = clientIn;
        this.clientOut = clientOut;
        this.targetIn = targetIn;
        this.targetOut = targetOut;

        ideRequestPacketsThread = JdwpProxyThreadFactory.newThread(this::processIdeRequestPackets, "ide-request-packets");
        eventThread = JdwpProxyThreadFactory.newThread(this::processAllEventPackets, "vm-events");

        // Daemon threads do not keep the JVM running if close is never called.
        ideRequestPacketsThread.setDaemon(true);
        eventThread.setDaemon(true);

        ideRequestPacketsThread.start();
        eventThread.start();
    }

    private void initCommandInterceptors() {
        commandInterceptors.put(JDWP.VirtualMachine.COMMAND_SET, virtualMachineInterceptor);
        commandInterceptors.put(JDWP.EventRequest.COMMAND_SET, new ZTEventRequestInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.ClassType.COMMAND_SET, new ZTClassTypeInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.ReferenceType.COMMAND_SET, new ZTReferenceTypeInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.ThreadReference.COMMAND_SET, new ZTThreadReferenceInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.ObjectReference.COMMAND_SET, new ZTObjectReferenceInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.ArrayReference.COMMAND_SET, new ZTArrayReferenceInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.Method.COMMAND_SET, new ZTMethodInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.ThreadGroupReference.COMMAND_SET, new ZTThreadGroupReferenceInterceptor(virtualMachineInterceptor));
        commandInterceptors.put(JDWP.InterfaceType.COMMAND_SET, new ZTInterfaceTypeInterceptor(virtualMachineInterceptor));
    }

    private VirtualMachineImpl createVirtualMachine(JDWP.VirtualMachine.IDSizes idSizes, ZTPacketListener packetListener) {
        // the virtual machine is only constructed once
        if (virtualMachine == null) {
            // Later calls return the first instance and ignore any new ID sizes. The VM sends its
            // own requests through sendProxyOriginatedRequest.
            threadsMonitor.setIDSizes(new IDSizes(idSizes.fieldIDSize, idSizes.methodIDSize,
                idSizes.objectIDSize, idSizes.referenceTypeIDSize, idSizes.frameIDSize));

            virtualMachine = new VirtualMachineImpl(this::sendProxyOriginatedRequest, packetListener, idSizes);
        }
        return virtualMachine;
    }

    public void handleClientRequest() throws IOException {
        // Blocks until one whole packet is read from the client, then only queues it; processing
        // happens on the IDE request thread.
        Packet packet = Packet.fromByteArray(PacketIO.readPacket(clientIn));
        try {
            ideRequestPackets.put(packet);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void processIdeRequestPacket(Packet packet) {
        try {
            log.log("> IDE " + packet.id + " " + getCommandName(packet));

            Map<String, Object> ideRequestContext = new HashMap<>();

            // give the interceptor a chance to (partially) respond to this request immediately
            ZTCommandInterceptor interceptor = commandInterceptors.get((int)(packet.cmdSet));
            // A non-null answer from the interceptor goes straight to the IDE and the target is
            // never asked. A RuntimeException with an error code of -1 or more becomes an error
            // reply; lower codes rethrow, which ends this thread inside consumeQueue.
            if (sessionState.isInterceptionAllowed() && interceptor != null) {
                try {
                    Packet earlyReply = interceptor.interceptCommand(packet, ideRequestContext);
                    if (earlyReply != null) {
                        log.log("< IDE (immediate) " + packet.id + " " + getCommandName(packet));
                        writeToClient(earlyReply);
                        return;
                    }
                } catch (RuntimeException e) {
                    log.error(e);
                    int jdwpErrorCode = JDWPException.errorCode(e);
                    if (jdwpErrorCode >= -1) {
                        writeToClient(ZTJdwpHelper.createErrorPacket(packet, jdwpErrorCode));
                        return;
                    } else {
                        throw e;
                    }
                }
            }

            // write to target, will be forwarded to the JDWP server
            pendingClientRequests.put(packet.id, packet);
            
            // The request was registered in pendingClientRequests before this write, so a reply
            // arriving quickly on the reader thread always finds it.
            writeToTarget(packet);

            // wait for the packet to be responded to
            synchronized (packet) {
                // Loops on replied to survive spurious wakeups; processIdeOrientedResponsePacket
                // sets the flag and notifies on this same packet object.
                while (!packet.replied) {
                    packet.wait();
                }
                if (!packet.replied) {
                    throw new VMDisconnectedException();
                }
            }

            // Removing the parked reply here keeps the map from growing.
            Packet responsePacket = pendingRepliesForClient.remove(packet.id);
            Packet forwardedPacket = responsePacket;

            if (sessionState.isInterceptionAllowed() && responsePacket.errorCode == JDWP.Error.NONE) {
                // NB! pass the JDWP data as is
                virtualMachineInterceptor.onReplyPacket(responsePacket);
                // interceptResponse may return a rewritten or replacement reply. Exceptions are
                // mapped to error replies as for the command. Error replies from the target skip
                // this step and reach the IDE unchanged.
                if (interceptor != null) {
                    try {
                        forwardedPacket = interceptor.interceptResponse(packet, responsePacket, ideRequestContext);
                    } catch (RuntimeException e) {
                        log.error(e);
                        int jdwpErrorCode = JDWPException.errorCode(e);
                        if (jdwpErrorCode >= -1) {
                            writeToClient(ZTJdwpHelper.createErrorPacket(packet, jdwpErrorCode));
                            return;
                        } else {
                            throw e;
                        }
                    }
                }
            }

            // A null result from an interceptor still gives the IDE an INTERNAL error, so its
            // request never stays unanswered.
            if (forwardedPacket != null) {
                if (forwardedPacket.errorCode != JDWP.Error.NONE) {
                    log.log("Error in forwarded packet: " + forwardedPacket.errorCode);
                }
                log.log("< IDE " + packet.id + " " + getCommandName(packet));
                writeToClient(forwardedPacket);
                return;
            }
            writeToClient(ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used by both IDE and proxy requests. The packet is serialized once, shown to the monitor
     * when enabled and to the VM interceptor, and then written under the target lock.
     */
    private void writeToTarget(Packet packet) throws IOException {
        // write to target, will be forwarded to the JDWP server
        byte[] bytes = packet.toByteArray();

        if (threadsMonitor.isEnabled()) {
            threadsMonitor.consumeSentJdwpPacket(new DecodedPacket(true, bytes));
        }

        virtualMachineInterceptor.onCommandPacket(packet);
        synchronized (writeToTargetLock) {
            PacketIO.writePacket(targetOut, bytes);
        }
    }

    public void handleServerResponse() throws IOException {
        // Runs on the caller's thread. Only event packets are queued; replies are dispatched right
        // here.
        byte[] bytes = PacketIO.readPacket(targetIn);
        if (threadsMonitor.isEnabled()) {
            threadsMonitor.consumeReceivedJdwpPacket(new DecodedPacket(false, bytes));
        }

        Packet packet = Packet.fromByteArray(bytes);
        processResponsePacket(packet);
    }

    private void writeToClient(Packet packet) throws IOException {
        byte[] bytes = packet.toByteArray();
        synchronized (writeToClientLock) {
            PacketIO.writePacket(clientOut, bytes);
        }
    }

    private void processResponsePacket(Packet packet) {
        // VM event packets are handled in order on the event thread
        if (ZTJdwpHelper.isVMCommand(packet)) {
            try {
                eventPackets.put(packet);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else if (packet.id >= 0) { // proxy-originated packets have negative IDs
            // this is the IDE-targeted response
            processIdeOrientedResponsePacket(packet);
        } else { // the response to our proxy-originated requests
            processProxyOrientedResponsePacket(packet);
        }
    }

    private void processIdeOrientedResponsePacket(Packet packet) {
        // A reply with no pending request is dropped. The reply is stored before replied is set
        // and the waiter notified, so the woken IDE thread finds it.
        Packet cmdPacket = pendingClientRequests.remove(packet.id);
        if (cmdPacket != null) {
            pendingRepliesForClient.put(packet.id, packet);

            cmdPacket.replied = true;
            synchronized (cmdPacket) {
                cmdPacket.notify();
            }
        }
    }

    private static String getCommandName(Packet requestPacket) {
        Class<?> cmdClass = JDWP.resolveCommandClass(requestPacket.cmdSet, requestPacket.cmd);
        // Strips everything up to the first '$' of the nested class name; for example, a name
        // ending in JDWP$ClassType$InvokeMethod becomes ClassType$InvokeMethod.
        return cmdClass.getName().replaceFirst("^.*?\\$", "");
    }

    private void processProxyOrientedResponsePacket(Packet packet) {
        // simply notify waiting thread
        Packet cmdPacket = pendingOurRequests.remove(packet.id);
        if (cmdPacket != null) {
            log.log("< OUR " + packet.id + " " + getCommandName(cmdPacket));

            // The request packet itself carries the result back to the code that sent it.
            cmdPacket.errorCode = packet.errorCode;
            cmdPacket.data = packet.data;

            cmdPacket.replied = true;

            synchronized (cmdPacket) {
                cmdPacket.notify();
            }
        }
    }

    private void processEventPacket(Packet packet) {
        Packet forwardedPacket = packet;

        if (sessionState.isInterceptionAllowed()) {
            // The VM interceptor sees the event first. The event interceptor may then rewrite it
            // or hold it back, and may write packets to the IDE itself through the callback; a
            // null result forwards nothing more.
            virtualMachineInterceptor.onEventPacket(packet);

            forwardedPacket = eventInterceptor.intercept(packet, this::writeEventPacketToClient);
        }

        if (forwardedPacket != null) {
            writeEventPacketToClient(forwardedPacket);
        }
    }

    /**
     * Serves both forwarded events and packets the event interceptor writes itself, wrapping
     * IOException so it fits the callback.
     */
    private void writeEventPacketToClient(Packet forwardedPacket) {
        log.log("< IDE " + forwardedPacket.id + " Event.Composite");
        try {
            writeToClient(forwardedPacket);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void sendProxyOriginatedRequest(Packet packet) {
        log.log("> OUR " + packet.id + " " + getCommandName(packet));
        
        // Registered before writing for the same reason as IDE requests; a quick reply must find
        // it in pendingOurRequests.
        pendingOurRequests.put(packet.id, packet);

        try {
            writeToTarget(packet);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes packets until interrupted. Any exception from the consumer is logged and also ends the
     * thread, after which isAlive returns false.
     */
    private void consumeQueue(BlockingQueue<Packet> queue, Consumer<Packet> consumer) {
        try {
            while (true) {
                Packet packet = queue.take();
                consumer.accept(packet);
            }
        } catch (InterruptedException e) {
            log.log("Interrupted " + Thread.currentThread().getName());
        } catch (Exception e) {
            log.log("Finishing thread because of exception " + Thread.currentThread().getName());
            log.error(e);
        }
    }

    private void processIdeRequestPackets() {
        consumeQueue(ideRequestPackets, this::processIdeRequestPacket);
    }

    private void processAllEventPackets() {
        consumeQueue(eventPackets, this::processEventPacket);
    }

    private static void interruptThread(Thread thread) {
        String threadName = thread.getName();
        log.log("Closing debug session: interrupting " + threadName);
        try {
            thread.interrupt();
            // Joining makes close return only after the thread has stopped. An IDE thread waiting
            // for a reply gets InterruptedException, which processIdeRequestPacket rethrows
            // wrapped, and consumeQueue ends it through its generic catch.
            thread.join();
            log.log(threadName + " interrupted");
        } catch (Throwable e) {
            log.log("Exception while interrupting " + threadName + " in " + Thread.currentThread().getName());
            log.error(e);
        }
    }

    @Override
    public void close() {
        try {
            interruptThread(ideRequestPacketsThread);
            interruptThread(eventThread);
        } catch (Throwable e) {
            log.error(e);
        } finally {
            log.log("Debug session closed");
        }
    }

    public boolean isAlive() {
        // False once either worker has ended, for example after an interceptor exception with an
        // error code below -1 stopped the IDE thread.
        return ideRequestPacketsThread.isAlive() && eventThread.isAlive();
    }
}
