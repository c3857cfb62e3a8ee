/*
 * Filters each debuggee event set before it reaches the IDE. Events from requests this proxy
 * created itself, or tied to Rebel threads, classes and methods, are handled here and resumed
 * instead of exposed. handleEvents sorts a set so events owned by our handlers run first, by
 * priority, then sends each through handleEvent and folds the results into one EventStatus. That
 * status decides whether the whole set is resumed or the remaining events are returned. init must
 * run first, since it registers the class-prepare requests that lead to the trap breakpoints. The
 * ourRequests map ties every self-created request to its handler, and ideRunningThreads keeps IDE
 * resumes until an event on that thread is exposed.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.ClassType;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ObjectCollectedException;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.StringReference;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.VMDisconnectedException;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.event.BreakpointEvent;
import com.talnolio.api.jdi.event.ClassPrepareEvent;
import com.talnolio.api.jdi.event.Event;
import com.talnolio.api.jdi.event.ExceptionEvent;
import com.talnolio.api.jdi.event.LocatableEvent;
import com.talnolio.api.jdi.event.MethodEntryEvent;
import com.talnolio.api.jdi.event.MethodExitEvent;
import com.talnolio.api.jdi.event.StepEvent;
import com.talnolio.api.jdi.event.ThreadDeathEvent;
import com.talnolio.api.jdi.event.ThreadStartEvent;
import com.talnolio.api.jdi.request.BreakpointRequest;
import com.talnolio.api.jdi.request.ClassPrepareRequest;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.api.jdi.request.EventRequestManager;
import com.talnolio.api.jdi.request.MethodEntryRequest;
import com.talnolio.api.jdi.request.StepRequest;
import com.talnolio.jdi.EventSetImpl;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used as: construct with the customization, call init once, then pass every incoming event set to
 * handleEvents and use the list it returns.
 */
public class RebelEventManager {  
  private static final Logger log = Logger.getLogger("eventmgr");
  /**
   * Class whose trap and trapRetransformation methods receive our breakpoints once it is loaded or
   * prepared.
   */
  private static final String DEBUGGER_INTEGRATION_CLASS = "com.talnolio.javarebel.DebuggerIntegrationFactory";

  /** Requests we created ourselves, mapped to their handlers (their events must not be exposed) */
  private final Map<EventRequest, RequestHandler> ourRequests  = Collections.synchronizedMap(new HashMap<EventRequest, RequestHandler>(1));
  /**
   * Wrapper that receives state callbacks such as rebelPresent, detach and classRetransformed;
   * requests and class lookups go to underlyingVm instead.
   */
  private final VirtualMachineCustomization vm;
  private final VirtualMachine underlyingVm;
  /**
   * Set by waitDebuggerIntegrationPrepare so that installDebuggerTrap(ClassType) can delete the
   * prepare request whichever path finds the class.
   */
  private DebuggerIntegrationLoadedHandler debuggerIntegrationLoadedHandler;

  /**
   * Unique ids of debuggee threads that the IDE has resumed.
   * Threads are added by markIdeResumed and removed again when an event on
   * that thread is exposed to the IDE. */
  private final Set<Long> ideRunningThreads = Collections.synchronizedSet(new HashSet<Long>());

  public RebelEventManager(VirtualMachineCustomization vm) {
    this.vm = vm;
    this.underlyingVm = vm.getVirtualMachine();
  }

  /**
   * detectRebelPresent runs before installDebuggerTrap; both put their requests into ourRequests,
   * so this must happen before events arrive or those events would be treated as NOT_REBEL and
   * exposed.
   */
  public void init() {
    detectRebelPresent();
    installDebuggerTrap();
  }

  /**
   * Returns the events the IDE should see; an empty list means the set was already resumed here,
   * and on any exception the full set is returned unfiltered.
   */
  public List<Event> handleEvents(EventSetImpl allEvents) {
    try {
      // Starts at the lowest ordinal, so any NOT_REBEL or REBEL_RESUME result raises it.
      EventStatus status = EventStatus.REBEL_MAY_RESUME;
      List<Event> exposedEvents = new ArrayList<Event>();

      for (Event e: sortedEvents(allEvents)) {
        StopWatch sw = StopWatchImpl.create("RebelEventManager#handleEvent");
        try {
          EventStatus es = handleEvent(e);
          log.log(e.getClass().getSimpleName() + " handled: " + es);
          // Only NOT_REBEL events are passed on; events with either Rebel status are swallowed.
          if (es == EventStatus.NOT_REBEL) exposedEvents.add(e);
          status = status.newStatus(es);
        } finally {
          sw.stop();
        }
      }

      // Example: a ClassPreparedHandler event (REBEL_MAY_RESUME) plus an IDE breakpoint
      // (NOT_REBEL) gives NOT_REBEL, so the breakpoint is returned and the thread stays suspended;
      // if any event gave REBEL_RESUME, the set is resumed and the breakpoint is dropped as well.
      if (status == EventStatus.REBEL_RESUME || exposedEvents.isEmpty()) {
        allEvents.resume();
        return new ArrayList<Event>();
      } else {
        if (VSCodeSupport.isVsCodeSupported()){
          suppressStepEventsWhenBreakpoint(exposedEvents);
        }
        // Markers are cleared before returning, so a later versioned-class prepare on that thread
        // is exposed again.
        noteExposedSuspends(exposedEvents);
        // The exposed events asked for no suspension, so the IDE will not resume; the suspension
        // comes from our own requests in the same set and is released here.
        if (isSuspendPolicyAllNone(exposedEvents)) allEvents.resume();
        return exposedEvents;
      }
    } catch (VMDisconnectedException disconnect) {
      log.log("got VMDisconnectedException");
      detach();
      return allEvents;
    } catch (Exception e) {
      log.log("got exception while handling events");
      log.error(e);
      return allEvents;
    }
  }
  
  /** 
    When a breakpoint event is exposed, drop the step events of the same set
    and disable their requests.
  */
  private void suppressStepEventsWhenBreakpoint(List<Event> exposedEvents) {
    // This applies only when a breakpoint is exposed in the same set; disabling the step requests
    // also stops later step events from those requests.
    if (exposedEvents.stream().anyMatch(e -> e instanceof BreakpointEvent)) {
        List<Event> stepEvents = exposedEvents.stream()
               .filter(e -> e instanceof StepEvent)
               .collect(Collectors.toList());
        
        exposedEvents.removeAll(stepEvents);
        stepEvents.forEach(e -> disableEventRequest(e));
      }
  }

  /**
   * Any exception from request() or disable() is swallowed so the remaining step events are still
   * handled.
   */
  private void disableEventRequest(Event e){
    try{
      if (log.isEnabled()) log.log("Suppressing step event " + e);
      if(e.request() != null){
        e.request().disable();
      }
    }catch(Exception e1){
      //ignore
    }
  }

  /**
   * Events without a request count as SUSPEND_NONE; the first event with any other policy returns
   * false.
   */
  private boolean isSuspendPolicyAllNone(List<Event> exposedEvents) {
    for (Event e: exposedEvents) {
      if (e.request() != null && e.request().suspendPolicy() != EventRequest.SUSPEND_NONE)
        return false;
    }
    return true;
  }

  /**
   * Sorts a copy: events of our requests first, highest priority first (ClassPreparedHandler 100,
   * GriffinRetransformedHandler 50, others 0), and all other events last; ties follow hashCode,
   * not arrival order.
   */
  private List<Event> sortedEvents(List<Event> allEvents) {
    List<Event> sortedCopy = new ArrayList<Event>(allEvents);
    Collections.sort(sortedCopy, new Comparator<Event>() {
      public int compare(Event o1, Event o2) {
        RequestHandler rh1 = ourRequests.get(o1.request());
        RequestHandler rh2 = ourRequests.get(o2.request());
        if (rh1 == null && rh2 == null) return o1.hashCode() - o2.hashCode();
        if (rh1 == null) return 1;
        if (rh2 == null) return -1;
        // Example: priorities 100 and 50 give 50 - 100 = -50, so the 100-priority event sorts
        // first.
        if (rh1.priority() != rh2.priority()) return rh2.priority() - rh1.priority();
        return o1.hashCode() - o2.hashCode();
       }
    });
    return sortedCopy;
  }

  /**
   * The declaration order is the strength order that newStatus compares by ordinal, so reordering
   * the constants changes which result wins.
   */
  static enum EventStatus {
    /** All events were Rebel-created and can resume */
    REBEL_MAY_RESUME,
    /** There were some not-Rebel-created events, so suspend */
    NOT_REBEL,
    /** One of the events was marked that it should resume */
    REBEL_RESUME;

    /** Returns a new event status, but resume state always wins */
    EventStatus newStatus(EventStatus current) {
      // Keeps the higher ordinal: REBEL_MAY_RESUME.newStatus(NOT_REBEL) gives NOT_REBEL, and
      // NOT_REBEL.newStatus(REBEL_RESUME) gives REBEL_RESUME, whatever order the events come in.
      return (this.ordinal() > current.ordinal()) ? this : current;
    }
  }

  /**
   * Implemented by the handler stored with each of our requests; handle decides the event's status
   * and priority sets its place in sortedEvents.
   */
  interface RequestHandler {
    public EventStatus handle(Event e);
    /** Higher-priority requests get invoked first */
    public int priority();
  }

  /**
   * Runs only when logging is enabled, and catches every exception so a failing mirror call cannot
   * change how the event is handled.
   */
  private void logEventDetails(Event e) {
    if (log.isEnabled()) {
      StopWatch sw = StopWatchImpl.create("RebelEventManager#logEventDetails");
      try {
        if (e instanceof ClassPrepareEvent) {
          ClassPrepareEvent cpe = (ClassPrepareEvent)e;
          log.log("ClassPrepareEvent " + cpe.thread().name() + " " + cpe + " " + cpe.referenceType().name());
        } else if (e instanceof BreakpointEvent) {
          BreakpointEvent be = (BreakpointEvent)e;
          log.log("BreakpointEvent " + be.thread().name() + " " + be + " " + be.location() + "  " + be.request().suspendPolicy());
        } else if (e instanceof ThreadDeathEvent) {
          ThreadDeathEvent te = (ThreadDeathEvent)e;
          log.log("ThreadDeathEvent " + te.thread().name() + " " + te + " " + te.request().suspendPolicy());
        } else if (e instanceof ExceptionEvent) {
          ExceptionEvent ee = (ExceptionEvent)e;
          log.log("ExceptionEvent " + ee.thread().name() + " " + ee + " " +  ee.exception().referenceType().name() + " " + ee.request().suspendPolicy());
        } else if (e instanceof MethodEntryEvent) {
          MethodEntryEvent me = (MethodEntryEvent)e;
          log.log("MethodEntryEvent " + me.location() + " " + me.method() + " in thread " + me.thread().name());
        } else if (e instanceof MethodExitEvent) {
          MethodExitEvent me = (MethodExitEvent)e;
          log.log("MethodExitEvent " + me.location() + " " + me.method() + " in thread " + me.thread().name());
        } else if (e instanceof StepEvent) {
          StepEvent se = (StepEvent)e;
          StepRequest request = (StepRequest)se.request();
          // Any depth other than STEP_INTO or STEP_OVER is logged as STEP_OUT, and any size other
          // than STEP_MIN as STEP_LINE.
          String depth = request.depth() == StepRequest.STEP_INTO ? "STEP_INTO" : request.depth() == StepRequest.STEP_OVER ? "STEP_OVER" : "STEP_OUT";
          String size = request.size() == StepRequest.STEP_MIN ? "STEP_MIN" : "STEP_LINE";
          log.log("StepEvent depth=" + depth + " size=" + size + " @ " + se.location() + " in thread " + se.thread().name());
        } else {
          log.log("event " + e);
        }
      } catch (Exception ex) {
        log.log("got exception while logging event");
        log.error(ex);
      } finally {
        sw.stop();
      }
    }
  }

  /**
   * Checks run in a fixed order: our own handler, Rebel-named method entry or exit, the step
   * manager, special thread names, hidden Rebel threads, then hidden Rebel classes; anything left
   * is NOT_REBEL.
   */
  private EventStatus handleEvent(Event e) {
    logEventDetails(e);

    // A registered handler decides alone; none of the checks below run for our own requests.
    RequestHandler rh = ourRequests.get(e.request());
    if (rh != null) {
      return rh.handle(e);
    }

    // Entry into or exit from a method with a Rebel name is resumed silently, so IDE method
    // breakpoints do not stop there.
    if (e instanceof MethodEntryEvent) {
      Method m = ((MethodEntryEvent)e).method();
      if (m != null && RebelConventions.isRebelMethodName(m.name()))
        return EventStatus.REBEL_MAY_RESUME;
    }

    if (e instanceof MethodExitEvent) {
      Method m = ((MethodExitEvent)e).method();
      if (m != null && RebelConventions.isRebelMethodName(m.name()))
        return EventStatus.REBEL_MAY_RESUME;
    }

    // True from the step manager means it consumed the step, and the whole set is resumed.
    if (e instanceof StepEvent && vm.stepManager().handleStepEvent((StepEvent)e)) {
      return EventStatus.REBEL_RESUME;
    }

    // Only the shutdown thread returns here; the debugger and heartbeat threads fall through to
    // the hidden-thread check below.
    if (e instanceof ThreadStartEvent) {
      ThreadStartEvent te = (ThreadStartEvent) e;
      try {
        ThreadReference tr = te.thread();
        String trName = VmUtil.getThreadName(tr);
        if (VmUtil.isRebelDebuggerThreadName(trName)) {
          vm.setDebuggerThread(tr);
        } else if ("rebel-debugger-shutdown-thread".equals(trName)) {
          detach();
          return EventStatus.REBEL_RESUME;
        } else if ("rebel-heartbeat-thread".equals(trName)) {
          MethodEntryRequest req = vm.methodBreakpointManager().delayedMethodEntryRequest;
          vm.methodBreakpointManager().delayNextMethodEntryRequest = false;
          if (log.isEnabled()) log.log("thread is " + trName + " and delayedMethodEntryRequest is " + req);
          
          if ( req != null ) {
            vm.methodBreakpointManager().delayedMethodEntryRequest = null;
            vm.methodBreakpointManager().undelay(req);
          }
        }
      } catch (ObjectCollectedException ex) {
        // ignore
      }
    }

    // With hidden threads, start and death events of Rebel threads never reach the IDE.
    if (Configuration.getInstance().hideRebelThreads()) {
      if (e instanceof ThreadStartEvent) {
        ThreadStartEvent te = (ThreadStartEvent)e;
        if (VmUtil.isRebelThread(te.thread()))
          return EventStatus.REBEL_RESUME;
      } else if (e instanceof ThreadDeathEvent) {
        ThreadDeathEvent te = (ThreadDeathEvent)e;
        if (VmUtil.isRebelThread(te.thread())) {
          // Release every suspension still held on the dying Rebel thread
          ThreadReference tr = te.thread();
          // Held under threadLock so no other suspend or resume interleaves; a suspend count of 3
          // takes three resume calls.
          synchronized (vm.threadLock()) {
            while (tr.suspendCount() > 0)
              tr.resume();
          }
          return EventStatus.REBEL_RESUME;
        }
      }
    }

    // Only Rebel class names are checked, and only for prepares that match a translated or
    // wildcard class-prepare request.
    if (Configuration.getInstance().hideRebelClasses()) {
      if (e instanceof ClassPrepareEvent) {
        ClassPrepareEvent cpe = (ClassPrepareEvent)e;
        String name = cpe.referenceType().name();
        if (RebelConventions.isRebelClassName(name)) {
          if (vm.classPrepareManager().originalClassPrepareRequest(cpe.request()) != null ||
              vm.classPrepareManager().isWildcardRequest(cpe.request())) {
            // A versioned class prepared on a thread that is stepping, or that the IDE
            // resumed (for re-reloads only), is resumed here instead of being exposed.
            if (vm.stepManager().isStepping(cpe.thread())
                    || (isIdeRunningExpected(cpe.thread()) && isReReload(name))) {
              if (log.isEnabled()) log.log("event thread " + threadIdForLog(cpe.thread())
                      + " expected running (stepping or ide-resumed); "
                      + "resuming versioned-class prepare instead of exposing it to IDE: " + name);
              return EventStatus.REBEL_MAY_RESUME;
            }

            // A thread that is neither stepping nor an IDE-resumed re-reload reaches NOT_REBEL
            // below, so the prepare is exposed.
            if (log.isEnabled()) log.log("prepare additional " + name);
          }
        }
      }
    }

    return EventStatus.NOT_REBEL;
  }

  private void detach() {
    vm.detach();
  }

  /**
   * Mark the given thread as resumed by the IDE. The marker stays until an
   * event on the same thread is exposed to the IDE.
   * No-op for null. */
  public void markIdeResumed(ThreadReference thread) {
    if (thread == null) return;
    // If uniqueID throws, the exception is ignored and the thread is simply not marked.
    try { ideRunningThreads.add(thread.uniqueID()); } catch (Exception e) { /* ignore */ }
  }

  /** True if the IDE has a pending resume on this thread. Does NOT clear the marker. */
  private boolean isIdeRunningExpected(ThreadReference thread) {
    if (thread == null) return false;
    // Failure to read the id counts as not resumed by the IDE.
    try { return ideRunningThreads.contains(thread.uniqueID()); } catch (Exception e) { return false; }
  }

  /** Clears the IDE-resumed markers of the threads of events that are about to be
   *  exposed to the IDE. */
  private void noteExposedSuspends(List<Event> exposedEvents) {
    for (Event e : exposedEvents) {
      // Only LocatableEvent instances are checked; other exposed events leave their markers in
      // place.
      if (e instanceof LocatableEvent) {
        try {
          ThreadReference t = ((LocatableEvent) e).thread();
          if (t != null) ideRunningThreads.remove(t.uniqueID());
        } catch (Exception ex) { /* ignore */ }
      }
    }
  }

  /** True if {@code versionedClassName} ends with the suffix
   *  {@code _<N>} with N &gt;= 2. */
  private static boolean isReReload(String versionedClassName) {
    // Example: "Foo_3" parses 3 and gives true, "Foo_1" gives false, "Foo_" fails the length
    // check, and "Foo_x" fails parsing and gives false.
    try {
      int us = versionedClassName.lastIndexOf('_');
      if (us < 0 || us == versionedClassName.length() - 1) return false;
      return Integer.parseInt(versionedClassName.substring(us + 1)) >= 2;
    } catch (Exception e) { return false; }
  }

  private static String threadIdForLog(ThreadReference thread) {
    if (thread == null) return "<null>";
    try { return String.valueOf(thread.uniqueID()); } catch (Exception e) { return "<unknown>"; }
  }

  /**
   * Builds a new list without the breakpoint requests that are keys of ourRequests; the input list
   * is not changed.
   */
  public List<BreakpointRequest> filterOurBreakpointRequest(List<BreakpointRequest> requests) {
    List<BreakpointRequest> result = new ArrayList<BreakpointRequest>();
    for (BreakpointRequest br: requests) {
      if (!ourRequests.containsKey(br))
        result.add(br);
    }
    return result;
  }

  public void monitorRebelClassPrepareEvents(ReferenceType rt) {
    // Example: a type named a.B gives the filter "a.B$$M$*", a trailing wildcard.
    monitorRebelClassPrepareEvents(rt, rt.name() + "$$M$" + "*");
  }

  private void monitorRebelClassPrepareEvents(ReferenceType rt, String filter) {
    ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
    // Filter for loading all Class$$M$1 classes
    req.addClassFilter(filter);

    // Only the thread loading the class is suspended, not the whole VM.
    req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);

    // The handler is stored before enable, so an event that arrives at once already finds it and
    // is not treated as NOT_REBEL.
    ourRequests.put(req, new ClassPreparedHandler(rt));
    req.enable();
  }


  /**
   * Reports each prepared class that matched the filter to the VM together with its base type;
   * priority 100 makes it run before all other handlers in a set.
   */
  class ClassPreparedHandler implements RequestHandler {
    private final ReferenceType rt;

    ClassPreparedHandler(ReferenceType rt) {
      this.rt = rt;
    }

    public EventStatus handle(Event e) {
      ClassPrepareEvent cpe = (ClassPrepareEvent)e;
      if (log.isEnabled()) log.log("prepared " + cpe.referenceType().name() + " (" + rt.name() + ")");
      vm.rebelClassPrepared(rt, cpe.referenceType());
      return EventStatus.REBEL_MAY_RESUME;
    }

    public int priority() { return 100; }
  }
  
   /**
   Waits for the JRebel integration class to be prepared
  */
  class RebelClassLoadedHandler implements RequestHandler{
    ClassPrepareRequest req;
    EventRequestManager eventRequestManager;
    public RebelClassLoadedHandler(ClassPrepareRequest req, EventRequestManager eventRequestManager) {
      this.req = req;
      this.eventRequestManager = eventRequestManager;
    }

    /**
     * Runs once: reports Rebel as present, disables and deletes its own request, and resumes the
     * set.
     */
    public EventStatus handle(Event e) {
      vm.rebelPresent();
      log.log("Removed RebelClassLoadedHandler");
      req.disable();
      eventRequestManager.deleteEventRequest(req);
      return EventStatus.REBEL_RESUME;
    }

    public int priority() {
      return 0;
    }
  }

  /**
   * On the integration class prepare, installs the traps and then deletes its own request.
   */
  class DebuggerIntegrationLoadedHandler implements RequestHandler {
    private final ClassPrepareRequest req;
    private final EventRequestManager eventRequestManager;
    /**
     * Guards the deletion, which is reached twice on the prepare path: handle calls
     * installDebuggerTrap, which calls removeHandlerEventRequest, and then handle calls it again,
     * which is a no-op.
     */
    private boolean isActive = true;

    public DebuggerIntegrationLoadedHandler(ClassPrepareRequest req, EventRequestManager eventRequestManager) {
      this.req = req;
      this.eventRequestManager = eventRequestManager;
    }

    public EventStatus handle(Event e) {
      ClassPrepareEvent cpe = (ClassPrepareEvent)e;
      installDebuggerTrap((ClassType)cpe.referenceType());
      removeHandlerEventRequest();
      return EventStatus.REBEL_RESUME;
    }

    private void removeHandlerEventRequest() {
      if (isActive) {
        // The request is removed only once
        isActive = false;
        req.disable();
        eventRequestManager.deleteEventRequest(req);
        log.log("Removed DebuggerIntegrationLoadedHandler");
      }
    }

    public int priority() {
      return 0;
    }
  }
  /**
   * Handles a hit on a trap breakpoint by starting the attach on a separate daemon thread.
   */
  class DebuggerTrapHandler implements RequestHandler {
    private final ClassType targetType;
    
    DebuggerTrapHandler(ClassType targetType) {
      this.targetType = targetType;
    }
    
    public EventStatus handle(final Event e) {
      BreakpointEvent be = (BreakpointEvent)e;
      final ThreadReference tr = be.thread();
      // The canAttach check, thread start and suspend happen under threadLock so they do not
      // interleave with other thread-state changes under that lock.
      synchronized(vm.threadLock()) {
        if (vm.canAttach()) {
          Thread attachThread = new Thread(new Runnable() {
            public void run() {
              try {
                DebuggerIntegration.tryAttach(vm, targetType, tr);
              } catch (Exception ex) {
                log.error(ex);
              }
            }
          }, "rebel-attach");
          attachThread.setDaemon(true);
          attachThread.start();
          // This extra suspend keeps the event thread suspended after the set is resumed because
          // of the REBEL_RESUME result.
          tr.suspend();
        }
        return EventStatus.REBEL_RESUME;
      }
    }
    
    public int priority() { return 0; }
  }
  
  /**
   * Handles two sources: a ClassPrepareEvent for the retransformed type, or a hit on
   * trapRetransformation whose first argument gives the class name.
   */
  class GriffinRetransformedHandler implements RequestHandler {
    public EventStatus handle(Event e) {
      if (e instanceof ClassPrepareEvent) {
        ClassPrepareEvent cpe = (ClassPrepareEvent)e;
        if (log.isEnabled()) log.log("retransform " + cpe.referenceType().name());
        vm.classRetransformed(cpe.referenceType());
      } else if (e instanceof BreakpointEvent) {
        BreakpointEvent be = (BreakpointEvent)e;
        try {
          // Reads the first argument value of the top frame as a StringReference.
          String className = ((StringReference)be.thread().frame(0).getArgumentValues().iterator().next()).value();
          vm.classRetransformed(className);
          if (log.isEnabled()) log.log("retransform " + className);
        } catch (IncompatibleThreadStateException e1) {
          log.log("retransform failed with error:");
          log.error(e1);
        }
      }
      else if (log.isEnabled()) {
        log.log("retransform of unknown Event type" + e.toString());
      }
      return EventStatus.REBEL_MAY_RESUME;
    }
    
    public int priority() { return 50; }
  }

  /**
   * If the integration class is already loaded, Rebel is marked present at once; otherwise a
   * one-shot prepare request waits for it.
   */
  private void detectRebelPresent(){
    List<ReferenceType> classes = underlyingVm.classesByName("org.zeroturnaround.javarebel.Integration");
    if (!classes.isEmpty()) {
      vm.rebelPresent();
    } else {
      ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
      req.addClassFilter("org.zeroturnaround.javarebel.Integration");
      req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      ourRequests.put(req, new RebelClassLoadedHandler(req, underlyingVm.eventRequestManager()));
      req.enable();
    }
  }

  /**
   * Does nothing unless the configuration allows calling the Rebel runtime. The prepare request is
   * registered before the loaded classes are searched, so a class loaded between the two steps is
   * still caught.
   */
  private void installDebuggerTrap() {
    if (!Configuration.getInstance().canCallRebelRuntime()) {
      return;
    }
    waitDebuggerIntegrationPrepare();
    findDebuggerIntegration();
  }

  private void waitDebuggerIntegrationPrepare() {
    ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
    req.addClassFilter(DEBUGGER_INTEGRATION_CLASS);
    req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    debuggerIntegrationLoadedHandler = new DebuggerIntegrationLoadedHandler(req, underlyingVm.eventRequestManager());
    ourRequests.put(req, debuggerIntegrationLoadedHandler);
    req.enable();
  }

  /**
   * Synchronized because it is reached both from init and from event handling. It puts one
   * breakpoint at each trap method's location and calls startAttach for each, then sets up the
   * retransformation trap and deletes the prepare request.
   */
  private synchronized void installDebuggerTrap(ClassType rt) {
    List<Method> methods = rt.methodsByName("trap");
    for (Method m: methods) {
      Location loc = m.location();

      BreakpointRequest req = underlyingVm.eventRequestManager().createBreakpointRequest(loc);
      req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);

      ourRequests.put(req, new DebuggerTrapHandler(rt));
      vm.startAttach();
      
      req.enable();
    }
    
    methods = rt.methodsByName("trapRetransformation");
    Field field = rt.fieldByName("useRetransformationTrap");
    initRetransformationTrap(rt, methods, field);
    if (debuggerIntegrationLoadedHandler != null) {
      debuggerIntegrationLoadedHandler.removeHandlerEventRequest();
    }
  }

  /**
   * Puts a breakpoint on each trapRetransformation method, then sets the static field to true; a
   * failure when setting it is only logged.
   */
  private void initRetransformationTrap(ClassType rt, List<Method> methods, Field field) {
    for (Method m : methods) {
        Location loc = m.location();
        BreakpointRequest req = underlyingVm.eventRequestManager().createBreakpointRequest(loc);
        req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        ourRequests.put(req, new GriffinRetransformedHandler());
        req.enable();
        log.log("Retransformation trap method registered");
      }
      try {
        rt.setValue(field, underlyingVm.mirrorOf(Boolean.TRUE.booleanValue()));
      } catch (Exception e) {
        log.log("Setting useRetransformationTrap failed");
        log.error(e);
      }
  }

  /**
   * classesByName can return several types with this name; each matching one gets traps, and a
   * disconnect during the search is ignored.
   */
  private void findDebuggerIntegration() {
    try {
      List<ReferenceType> types = underlyingVm.classesByName(DEBUGGER_INTEGRATION_CLASS);
      for (ReferenceType rt: types) {
        if (DEBUGGER_INTEGRATION_CLASS.equals(rt.name())) {
          installDebuggerTrap((ClassType)rt);
        }
      }
    } catch (VMDisconnectedException e) {
      // ignore
    }
  }
}
