/*
 * Tracks, from the JDWP packets the proxy sees in each direction, how often the whole VM and each
 * thread have been suspended, and logs a summary after each change. consumeSentJdwpPacket reads
 * debugger commands (thread Suspend, Resume and Name, VM Suspend and Resume).
 * consumeReceivedJdwpPacket reads thread-name replies and suspending events. Both update the
 * shared counters through the four updateOn methods and print summary(). A Name command stores its
 * packet id so that the reply with that id can be matched and the name cached. Nothing is
 * processed until setIDSizes has stored the ID sizes, and while MONITOR_ENABLED is false isEnabled
 * returns false, so both consumers return at once.
 */
package com.talnolio.jdi.monitor;

import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.jdi.util.DecodedPacket;
import com.talnolio.jdi.util.IDSizes;
import com.talnolio.jdi.util.PacketDecoder;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class can be used to see whether a VM is suspended. Further it can
 * answer questions about threads.
 */
public class ThreadsMonitor {

  private static final Logger log = Logger.getLogger("threadmon");
  /**
   * Widths of JDWP ids, which PacketDecoder needs to read a thread id; both consume methods skip
   * every packet while this is null.
   */
  private IDSizes idSizes;
  /**
   * packet ids of pending thread name queries, mapped to the queried thread id.
   */
  private final Map<Integer, Long> threadIdQueries = new HashMap<>();
  /**
   * map thread ids to their names, gathered from previous threadname queries.
   */
  private final Map<Long, String> threadIdToNameMap = new HashMap<>();

  /**
   * how many times has the vm been suspended.
   * can be zero or positive.
   */
  private AtomicInteger vmSuspendCount = new AtomicInteger();
  /**
   * suspend count per thread, including the suspensions of the whole VM.
   */
  private Map<Long, Integer> threadSuspendCounts = new ConcurrentHashMap<>();
  /**
   * whether enabled for the given debugger connection.
   */
  private boolean enabled = true;

  /**
   * switch for the thread monitor; it is off.
   */
  private static final boolean MONITOR_ENABLED = false;

  /**
   * switch for verification logging.
   */
  private static final boolean VERIFICATION_ENABLED = false;

  /**
   * whether thread monitoring is active; always false while the monitor is switched off.
   *
   * @return whether monitoring is active
   */
  public boolean isEnabled() {
    // The logger and the compile-time switch must both be on before the per-connection flag from
    // setEnabled has any effect.
    if (log.isEnabled()) {
      if (MONITOR_ENABLED) {
        return enabled;
      }
    }
    return false;
  }

  /**
   * @param enabled the enabled to set
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }


  public void consumeSentJdwpPacket(DecodedPacket p) {
    if (!isEnabled() || idSizes == null) {
      return;
    }
    try {
      short cmdSet = p.getCmdSet();
      short cmd = p.getCmd();
      // ThreadReference command set
      if (cmdSet == 11) {
        // Suspend or Resume
        if (cmd == 2 || cmd == 3) {
          // The thread id follows the 11-byte command header (length 4, id 4, flags 1, command set
          // 1, command 1), and its width comes from idSizes.
          long threadId = new PacketDecoder(p.getData(), 11)
                  .withIDSizes(idSizes).readLong();
          if (cmd == 2) {
            updateOnSuspendThread(threadId);
            log.log("Suspending thread " + threadId + " [" + Objects.toString(threadIdToNameMap.get(threadId)) + "] " + summary());
          }
          else if (cmd == 3) {
            updateOnResumeThread(threadId);
            log.log("Resuming thread " + threadId + " [" + Objects.toString(threadIdToNameMap.get(threadId)) + "] " + summary());
          }
        }
        // Name
        else if (cmd == 1) {
          long threadId = new PacketDecoder(p.getData(), 11)
                  .withIDSizes(idSizes).readLong();
          // Only the packet id is kept here; the name is cached once the reply with the same id
          // arrives.
          threadIdQueries.put(p.getId(), threadId);
        }
      }
      // VirtualMachine command set
      else if (cmdSet == 1) {
        // Suspend
        if (cmd == 8) {
          updateOnSuspendVM();
          log.log("Suspending VM " + summary());
        }
        // Resume
        else if (cmd == 9) {
          updateOnResumeVM();
          log.log("Resuming VM " + summary());
        }
      }
    } catch (Throwable t) {
      // Any decoding failure is logged and not rethrown, so the caller's packet flow goes on.
      log.log("Error, could not process sent packet " + p);
      log.error(t);
    }
  }

  private void updateOnSuspendThread(long threadId) {
    // A thread not yet in the map starts at 1, so VM suspensions before its first appearance are
    // not in its count.
    threadSuspendCounts.compute(threadId, (id, count) -> count == null ? 1 : count + 1);
  }

  private void updateOnResumeThread(long threadId) {
    // The count stays at 0 or above; resuming an unknown thread records it with 0.
    threadSuspendCounts.compute(threadId, (id, count) -> count == null || count == 0 ? 0 : count - 1);
  }

  private void updateOnSuspendVM() {
    vmSuspendCount.incrementAndGet();
    // Only threads already in the map get the extra count; a thread first seen later starts from
    // its own suspends.
    threadSuspendCounts.replaceAll((threadId, count) -> count + 1);
  }

  private void updateOnResumeVM() {
    // Both the VM count and each thread count stop at 0, so an unmatched Resume leaves them at 0.
    vmSuspendCount.updateAndGet(cnt -> cnt > 0 ? cnt - 1 : cnt);
    threadSuspendCounts.replaceAll((threadId, count) -> count > 0 ? count - 1 : count);
  }

  public void consumeReceivedJdwpPacket(DecodedPacket p) {
    if (!isEnabled() || idSizes == null) {
      return;
    }
    try {
      // A reply whose id was recorded by a Name command carries that thread's name; removing the
      // entry matches each query once.
      if (threadIdQueries.containsKey(p.getId())) {
        Long threadId = threadIdQueries.remove(p.getId());
        // A reply header is 11 bytes (length, id, flags, error code), so an 11-byte reply carries
        // no name and only drops the query.
        if (p.getData().length > 11) {
          PacketDecoder decoder = new PacketDecoder(p.getData(), 11).withIDSizes(idSizes);
          String name = decoder.readString();
          threadIdToNameMap.put(threadId, name);
        }
      }
      else if (p.getEvtNumEvents() > 0 && p.getEvtSuspendPolicy() != EventRequest.SUSPEND_NONE) {
        // Event data starts at offset 16: the 11-byte header, a 1-byte suspend policy and a 4-byte
        // event count, which DecodedPacket has already read.
        PacketDecoder decoder = new PacketDecoder(p.getData(), 16).withIDSizes(idSizes);
        long threadId = 0;
        boolean threadDeath = false;
        StringBuilder eventsDescription = new StringBuilder();
        for (int i = 0; i < p.getEvtNumEvents(); i++) {
          // Each event is a kind byte followed by the fields listed for that kind; every field
          // must be read to reach the next event of a composite packet.
          byte evtKind = decoder.readByte();
          DecodedPacket.EventKind eventMeta = DecodedPacket.getEventMetadata(evtKind);
          List<Object> data = new ArrayList<>();
          for (Function<PacketDecoder, Object> r : eventMeta.fieldReaders) {
            data.add(r.apply(decoder));
          }
          // the thread id, when the event has one, is the second field.
          if (threadId == 0 && eventMeta.fieldReaders.length > 1 && eventMeta.fieldReaders[1] == PacketDecoder.OBJ_REF && data.size() > 1) {
            // The first event that carries a thread id decides which thread the packet counts as
            // suspended.
            threadId = (Long) data.get(1);
          }
          if (eventsDescription.length() > 0) {
            eventsDescription.append("; ");
          }
          eventsDescription.append(eventMeta.name).append(": ").append(data);
          // THREAD_DEATH_OR_END
          if (evtKind == 7 && threadId != 0) {
            // A dying thread's count and cached name are dropped so they no longer show in
            // summaries.
            threadSuspendCounts.remove(threadId);
            threadIdToNameMap.remove(threadId);
            threadDeath = true;
          }
        }

        // With SUSPEND_EVENT_THREAD only the event's thread gains a count; with SUSPEND_ALL the VM
        // and every known thread do.
        if (p.getEvtSuspendPolicy() == EventRequest.SUSPEND_EVENT_THREAD && threadId != 0) {
          // a dying thread is not counted as suspended
          if (!threadDeath) {
            updateOnSuspendThread(threadId);
          }
          log.log("Suspended thread " + threadId + " [" + Objects.toString(threadIdToNameMap.get(threadId)) + "] on " +
                  (p.getEvtNumEvents() > 1 ? "events" : "event") + ": " + eventsDescription.toString() + " " + summary());
        }
        else if (p.getEvtSuspendPolicy() == EventRequest.SUSPEND_ALL) {
          updateOnSuspendVM();
          log.log("Suspended VM on " + (p.getEvtNumEvents() > 1 ? "events" : "event") + ": " + eventsDescription.toString() + " " + summary());
        }
      }
    } catch (Throwable t) {
      log.log("ERROR, could not process received packet " + p);
      log.error(t);
    }
  }

  private String summary() {
    // Only threads whose count differs from the VM count are listed. For example, a VM count of 1
    // with thread counts 1 and 2 gives "--> VM suspended +1, except threads: <id> +2", and with
    // both at 1 gives "--> VM suspended +1, all threads have suspend count +1".
    int vmSuspCnt = vmSuspendCount.get();
    String threadsSummary =
            threadSuspendCounts.entrySet().stream().
                    filter(e -> e.getValue() != vmSuspCnt).
                    map(e -> computeThreadStatusString(e.getKey(), e.getValue())).
                    collect(Collectors.joining(", "));
    if (threadsSummary.isEmpty()) {
      threadsSummary = ", all threads have suspend count " + (vmSuspCnt > 0 ? "+" : "") + vmSuspCnt;
    }
    else {
      threadsSummary = ", except threads: " + threadsSummary;
    }
    return "--> VM " + (vmSuspCnt == 0 ? "not suspended" : "suspended " + (vmSuspCnt > 0 ? "+" + vmSuspCnt : vmSuspCnt)) + threadsSummary;
  }

  private String computeThreadStatusString(long threadId, int suspendCount) {
    StringBuilder builder = new StringBuilder();
    builder.append(threadId);
    // The name is shown only after a Name reply for this thread has been seen.
    String threadName = threadIdToNameMap.get(threadId);
    if (threadName != null) {
      builder.append(" [").append(threadName).append("]");
    }
    builder.append(" ").append(suspendCount > 0 ? "+" : "").append(suspendCount);
    return builder.toString();
  }

  /**
   * for verification purposes, compare thread suspend status.
   *
   * @param vm the virtual machine to inspect.
   */
  public static void verificationLog(String prompt, VirtualMachine vm) {
    if (log.isEnabled()) {
      //ensure method is empty when disabled.
    }
  }

  public void setIDSizes(IDSizes idSizes) {
    if (!isEnabled()) {
      return;
    }
    // Stored only while monitoring is active, so a disabled monitor keeps idSizes null and ignores
    // all packets.
    this.idSizes = idSizes;
    log.log("Got IDSizes from VM: " + idSizes);
  }

  private static String describeThread(ThreadReference thr) {
    return thr.uniqueID() + " [" + thr.name() + "] " + thr.suspendCount();
  }


  private static int compareEntriesBySize(Map.Entry e1, Map.Entry e2) {
    return ((List) e1.getValue()).size() - ((List) e2.getValue()).size();
  }

  private static Integer threadSuspendCount(ThreadReference t) {
    return t.suspendCount();
  }
}
