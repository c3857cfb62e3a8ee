/*
 * Handles the JDWP ThreadReference commands Resume, Frames and FrameCount, and returns null for
 * every other command. When hideRebelStackFrames is on, Frames and FrameCount are answered from
 * one filtered frame list per thread. frames() builds that list on first use and keeps it in
 * cachedFrames under the thread ID, so a count and the indices later asked for agree. A thread's
 * entry is dropped when it is resumed here. All entries are dropped in threadStateMayHaveChanged,
 * which the constructor subscribes to.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.StackFrame;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.VSCodeSupport;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interceptor which deals with thread commands like resume, frames and frame counts, the latter
 * being relevant for stack frames filtering.
 */
public class ZTThreadReferenceInterceptor implements ZTCommandInterceptor, ZTThreadStateListener {

  private static final Logger log = Logger.getLogger("tr");

  private VirtualMachineCustomization vm;

  // cached frames by thread ID, to have consistent results between frameCount and frames commands
  private final Map<Long, List<StackFrame>> cachedFrames = new ConcurrentHashMap<Long, List<StackFrame>>();

  public ZTThreadReferenceInterceptor(VirtualMachineCustomization vm) {
    this.vm = vm;
    vm.registerThreadStateListener(this);
  }

  @Override
  public Packet interceptCommand(Packet packet, Map<String, Object> context) {
    // Null means no response was built here. Commands other than Resume, Frames and FrameCount always yield null.
    Packet result = null;
    switch (packet.cmd) {
      case JDWP.ThreadReference.Resume.COMMAND:
        result = interceptResumeCommand(packet);
        break;
      case JDWP.ThreadReference.Frames.COMMAND:
        result = interceptFramesCommand(packet);
        break;
      case JDWP.ThreadReference.FrameCount.COMMAND:
        result = interceptFrameCountCommand(packet);
        break;
    }
    return result;
  }

  /**
   * Reads the thread ID, drops that thread's cached frames, resumes the thread itself and answers
   * with an empty reply built here. The cache must go first because the stack changes once the
   * thread runs, and a stale list would give wrong counts after the next suspend.
   */
  private Packet interceptResumeCommand(Packet packet) {
    VirtualMachineImpl virtualMachineImpl = vm.getVirtualMachine();
    final ThreadReferenceImpl threadRef = getThreadRef(packet, virtualMachineImpl);

    log.log("Clear cached frames of thread " + threadRef.ref());
    cachedFrames.remove(threadRef.ref());

    vm.eventManager().markIdeResumed(threadRef);
    threadRef.resume();

    // Any delay runs after the thread is resumed but before the reply is built, so the debugger
    // waits for it.
    runVSCodeJavaHotCodeReplacementFinalizationHack();

    return ZTJdwpHelper.createResponsePacketStream(virtualMachineImpl, packet).commit();
  }

  /**
   * The conditions are checked left to right. When VSCodeSupport is on, getAndResetJustReloaded
   * clears its flag even if no step request is enabled. So a reload followed by a resume without
   * stepping uses up the flag, and a later resume with a step request is not delayed.
   */
  private void runVSCodeJavaHotCodeReplacementFinalizationHack() {
    // With VS Code support, right after a reload and while a step request is enabled,
    // returning from thread resume is delayed by the configured amount.
    if (VSCodeSupport.isVsCodeSupported()
        && vm.getAndResetJustReloaded()
        && ((EventRequestManagerImpl) vm.getVirtualMachine().eventRequestManager()).stepRequests().stream().anyMatch(r -> r.isEnabled())) {
      log.log("Delaying returning from thread resume because of active step request after reload");
      try {
        Thread.sleep(VSCodeSupport.getVscodePostHcrResumeDelayMs());
      } catch (InterruptedException e) {
        // An interrupt during the wait ends the command with an unchecked exception instead of a
        // reply.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Returns null when hideRebelStackFrames is off. Otherwise it replies with the size of the same
   * cached, filtered list that Frames slices, or with THREAD_NOT_SUSPENDED when the thread's
   * frames cannot be read.
   */
  private Packet interceptFrameCountCommand(Packet requestPacket) {
    if (!Configuration.getInstance().hideRebelStackFrames()) {
      return null;
    }

    Packet responsePacket;
    VirtualMachineImpl virtualMachineImpl = vm.getVirtualMachine();
    ThreadReferenceImpl threadRef = getThreadRef(requestPacket, virtualMachineImpl);
    try {
      List<StackFrame> frames = frames(threadRef);
      PacketStream respPacketStream = ZTJdwpHelper.createResponsePacketStream(virtualMachineImpl, requestPacket);
      log.log("Frame count, thread " + threadRef.ref() + ": " + frames.size());
      respPacketStream.writeInt(frames.size());
      responsePacket = respPacketStream.commit();
    } catch (IncompatibleThreadStateException e) {
      log.error(e);
      responsePacket = ZTJdwpHelper.createErrorPacket(requestPacket, JDWP.Error.THREAD_NOT_SUSPENDED);
    }
    return responsePacket;
  }

  /**
   * A hit returns the same list instance until the entry is cleared. A miss drops the thread's
   * local cache so frames are read fresh, filters them, fixes the top frame after a reload and
   * stores the result. For example, 12 raw frames of which 4 are filtered out give a count of 8,
   * and Frames with start 0 and length -1 returns those 8.
   */
  private List<StackFrame> frames(ThreadReferenceImpl threadRef) throws IncompatibleThreadStateException {
    List<StackFrame> frames = cachedFrames.get(threadRef.ref());
    if (frames == null) {
      threadRef.resetLocalCache();
      frames = threadRef.frames();
      int initialSize = frames.size();
      frames = StackFrameUtil.filter(vm, frames);
      log.log("Frames filtered for thread " + threadRef.ref() + ", initial count: " + initialSize + ", after: " + frames.size());

      // The empty check is needed because the top-frame update reads index 0.
      if (vm.hasReloaded() && !frames.isEmpty()) {
        frames = updateTopFrameTypeAndMethod(threadRef, frames);
      }
      // while thread stays paused, we need consistent results for frames and frameCount for this thread
      cachedFrames.put(threadRef.ref(), frames);
    }
    return frames;
  }

  /**
   * Replaces the top frame with one whose location points to the matching method of the current
   * version of its declaring type, if that type has been replaced.
   */
  private List<StackFrame> updateTopFrameTypeAndMethod(ThreadReferenceImpl threadRef, List<StackFrame> frames) {
    StackFrame topFrame = frames.get(0);
    ReferenceTypeImpl topFrameRefType = (ReferenceTypeImpl) topFrame.location().declaringType();
    ReferenceTypeImpl currentType = (ReferenceTypeImpl) vm.getCurrentType(topFrameRefType);
    // Equal refs mean the frame's type is already the current one, so the list is returned as is.
    if (currentType.ref() != topFrameRefType.ref()) {
      log.log("    replacing type to: " + currentType);
      Method method = topFrame.location().method();
      // Matches by name and signature and takes the first hit; with no hit the frames stay
      // unchanged.
      List<Method> methodsByName = currentType.methodsByName(method.name(), method.signature());
      if (!methodsByName.isEmpty()) {
        Method substMethod = methodsByName.get(0);
        long methodRef = ((MethodImpl) substMethod).ref();
        log.log("    replacing method ref to: " + methodRef);
        LocationImpl locImpl = (LocationImpl) topFrame.location();
        // The raw code index is carried over unchanged, so the new location points to the same
        // offset in the current method.
        LocationImpl substituteLoc = new LocationImpl(vm.getVirtualMachine(), currentType, methodRef, locImpl.getRawCodeIndex());
        // Keeping the original frame ID means later frame commands still address the real frame in
        // the VM.
        StackFrameImpl substFrame = new StackFrameImpl(vm.getVirtualMachine(), threadRef, ((StackFrameImpl) topFrame).id(), substituteLoc);
        List<StackFrame> substFrames = new ArrayList<StackFrame>(frames);
        substFrames.set(0, substFrame);
        return substFrames;
      }
    }
    return frames;
  }

  /**
   * The thread ID is the first field of the Resume, Frames and FrameCount requests, so one reader
   * serves all three.
   */
  private static ThreadReferenceImpl getThreadRef(Packet requestPacket, VirtualMachineImpl virtualMachineImpl) {
    PacketStream reqStream = new PacketStream(virtualMachineImpl, requestPacket);
    return reqStream.readThreadReference();
  }

  /**
   * Returns null when hideRebelStackFrames is off. Otherwise it slices the cached filtered frames
   * by start and length and writes the count, then an ID and location per frame. An unsuspended
   * thread gives THREAD_NOT_SUSPENDED, and a bad start gives INVALID_INDEX.
   */
  private Packet interceptFramesCommand(Packet requestPacket) {
    if (!Configuration.getInstance().hideRebelStackFrames()) {
      return null;
    }

    Packet responsePacket;

    VirtualMachineImpl virtualMachineImpl = vm.getVirtualMachine();
    PacketStream reqStream = new PacketStream(virtualMachineImpl, requestPacket);
    ThreadReferenceImpl threadRef = reqStream.readThreadReference();
    int start = reqStream.readInt();
    int askedLength = reqStream.readInt();
    log.log("Frames request, thread " + threadRef.ref() + ", start " + start + ", length " + askedLength);

    try {
      List<StackFrame> allFrames = frames(threadRef);
      int frameCount = allFrames.size();
      // A negative length, or one running past the list, ends at frameCount. With 8 frames: start
      // 2 and length 3 give end 5; length -1 gives 8; length 10 gives 8, since 12 is not below 8.
      int end = askedLength > -1 && start + askedLength < frameCount ? start + askedLength : frameCount;
      // A negative start throws IndexOutOfBoundsException, and a start beyond end (e.g. 10 of 8)
      // throws IllegalArgumentException; both become INVALID_INDEX below.
      ArrayList<StackFrame> selectedFrames = new ArrayList<StackFrame>(allFrames.subList(start, end));
      log.log("Frames, thread " + threadRef.ref() + ", starting from " + start + " count " + askedLength +
          ", got: " + selectedFrames.size());
      PacketStream respPacketStream = ZTJdwpHelper.createResponsePacketStream(virtualMachineImpl, requestPacket);
      respPacketStream.writeInt(selectedFrames.size());
      for (StackFrame frame : selectedFrames) {
        StackFrameImpl sf = ((StackFrameImpl) frame);
        respPacketStream.writeFrameRef(sf.id());
        respPacketStream.writeLocation(sf.location());
      }
      responsePacket = respPacketStream.commit();
    } catch (IncompatibleThreadStateException e) {
      log.error(e);
      responsePacket = ZTJdwpHelper.createErrorPacket(requestPacket, JDWP.Error.THREAD_NOT_SUSPENDED);
    } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
      log.error(e);
      responsePacket = ZTJdwpHelper.createErrorPacket(requestPacket, JDWP.Error.INVALID_INDEX);
    }
    return responsePacket;
  }

  /**
   * After this, the next Frames or FrameCount for any thread reads and filters frames again.
   */
  @Override
  public void threadStateMayHaveChanged() {
    log.log("Clear cached frames all threads");
    cachedFrames.clear();
  }
}
