package com.talnolio.jdi;

import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.StackFrame;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.request.BreakpointRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A java.lang.Thread in the target. Its state and frames are read from the target on each call.
 */
public class ThreadReferenceImpl extends ObjectReferenceImpl implements ThreadReference {

    ThreadReferenceImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    byte jdwpTag() {
        return TagConstants.THREAD;
    }

    private PacketStream send(int cmd) {
        return send(JDWP.ThreadReference.COMMAND_SET, cmd);
    }

    /** A command that needs the thread suspended: THREAD_NOT_SUSPENDED becomes the checked exception. */
    private PacketStream sendSuspended(int cmd, Consumer<PacketStream> args) throws IncompatibleThreadStateException {
        try {
            return vm.sendChecked(JDWP.ThreadReference.COMMAND_SET, cmd, ps -> {
                ps.writeObjectRef(ref());
                args.accept(ps);
            });
        } catch (JDWPException e) {
            if (e.errorCode == JDWP.Error.THREAD_NOT_SUSPENDED) {
                throw new IncompatibleThreadStateException();
            }
            throw e.toJDIException();
        }
    }

    /**
     * Nothing about the thread is kept between calls: the IDE suspends and resumes threads
     * without this mirror knowing, so any copy could be stale.
     */
    void resetLocalCache() {
    }

    public String name() {
        return send(JDWP.ThreadReference.Name.COMMAND).readString();
    }

    public void suspend() {
        send(JDWP.ThreadReference.Suspend.COMMAND);
    }

    public void resume() {
        send(JDWP.ThreadReference.Resume.COMMAND);
    }

    public int suspendCount() {
        return send(JDWP.ThreadReference.SuspendCount.COMMAND).readInt();
    }

    /** The JDWP thread status, whose values are those of the JDI THREAD_STATUS_ constants. */
    public int status() {
        return send(JDWP.ThreadReference.Status.COMMAND).readInt();
    }

    public boolean isSuspended() {
        PacketStream ps = send(JDWP.ThreadReference.Status.COMMAND);
        ps.readInt();
        return (ps.readInt() & JDWP.SuspendStatus.SUSPEND_STATUS_SUSPENDED) != 0;
    }

    /** Whether the thread is suspended with its top frame at the location of a breakpoint request. */
    public boolean isAtBreakpoint() {
        try {
            List<StackFrame> top = frames(0, 1);
            if (top.isEmpty()) {
                return false;
            }
            Location location = top.get(0).location();
            for (BreakpointRequest request : ((EventRequestManagerImpl) vm.eventRequestManager()).breakpointRequests()) {
                if (location.equals(request.location())) {
                    return true;
                }
            }
            return false;
        } catch (IncompatibleThreadStateException e) {
            return false;
        }
    }

    public List<StackFrame> frames() throws IncompatibleThreadStateException {
        return frames(0, -1);
    }

    public StackFrame frame(int index) throws IncompatibleThreadStateException {
        return frames(index, 1).get(0);
    }

    /** length -1 means all frames from start. */
    private List<StackFrame> frames(int start, int length) throws IncompatibleThreadStateException {
        PacketStream ps = sendSuspended(JDWP.ThreadReference.Frames.COMMAND, s -> {
            s.writeInt(start);
            s.writeInt(length);
        });
        int count = ps.readInt();
        List<StackFrame> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long frameId = ps.readFrameRef();
            frames.add(new StackFrameImpl(vm, this, frameId, ps.readLocation()));
        }
        return frames;
    }

    public int frameCount() throws IncompatibleThreadStateException {
        return sendSuspended(JDWP.ThreadReference.FrameCount.COMMAND, ps -> { }).readInt();
    }

    public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException {
        PacketStream ps = sendSuspended(JDWP.ThreadReference.OwnedMonitors.COMMAND, s -> { });
        List<ObjectReference> monitors = new ArrayList<>();
        for (int i = ps.readInt(); i > 0; i--) {
            monitors.add(ps.readTaggedObjectReference());
        }
        return monitors;
    }

    /** The monitor the thread waits to enter, or null. */
    public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
        return sendSuspended(JDWP.ThreadReference.CurrentContendedMonitor.COMMAND, ps -> { }).readTaggedObjectReference();
    }
}
