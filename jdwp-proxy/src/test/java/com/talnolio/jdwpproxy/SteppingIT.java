package com.talnolio.jdwpproxy;

import static com.talnolio.jdwpproxy.ProxyHarness.line;
import static com.talnolio.jdwpproxy.ProxyHarness.next;
import static com.talnolio.jdwpproxy.ProxyHarness.prepare;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.StepRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Stepping, event sets and method entry through the proxy, on app.step.Stepper with the agent's
 * stand-in.
 */
class SteppingIT {
    /** Lines of app.step.Stepper: the call of square, the line after it, the call into the agent, the call of _jr$twice. */
    static final int SQUARE_CALL = 16, ADD = 17, AGENT_CALL = 19, AFTER_AGENT_CALL = 20;
    static final String MAIN = "app.step.Stepper";

    /**
     * J7: a step into a call of the agent's DebuggerIntegrationImpl, and then one into the _jr$
     * method, each land on the caller's next line.
     */
    @Test
    void stepIntoTheAgentLandsBackInTheCaller() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            VirtualMachine vm = session(h);
            EventRequestManager erm = vm.eventRequestManager();
            erm.createBreakpointRequest(line(prepare(vm, MAIN), AGENT_CALL)).enable();
            vm.resume();
            BreakpointEvent hit = next(vm, BreakpointEvent.class);
            StepRequest step = erm.createStepRequest(hit.thread(), StepRequest.STEP_LINE, StepRequest.STEP_INTO);
            step.enable();
            vm.resume();
            StepEvent stepped = next(vm, StepEvent.class);
            assertEquals(step, stepped.request());
            assertEquals(MAIN + ".main:" + AFTER_AGENT_CALL, where(stepped));
            vm.resume();
            assertEquals(MAIN + ".main:" + (AFTER_AGENT_CALL + 1), where(next(vm, StepEvent.class)));
        }
    }

    /** J8: a step over onto a line with a breakpoint shows only the breakpoint, and the step ends. */
    @Test
    void stepOntoABreakpointShowsOnlyTheBreakpoint() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            VirtualMachine vm = session(h);
            EventRequestManager erm = vm.eventRequestManager();
            ReferenceType stepper = prepare(vm, MAIN);
            BreakpointRequest atCall = erm.createBreakpointRequest(line(stepper, SQUARE_CALL));
            BreakpointRequest atAdd = erm.createBreakpointRequest(line(stepper, ADD));
            atCall.enable();
            atAdd.enable();
            vm.resume();
            BreakpointEvent hit = next(vm, BreakpointEvent.class);
            erm.createStepRequest(hit.thread(), StepRequest.STEP_LINE, StepRequest.STEP_OVER).enable();
            vm.resume();
            EventSet set = nextSet(vm);
            assertEquals(List.of(atAdd), set.stream().map(Event::request).toList());
            set.resume();
            // the step request is off in the target: the next stop is the next call of square
            assertEquals(atCall, nextSet(vm).eventIterator().nextEvent().request());
        }
    }

    /**
     * J18: over a session without reloads, the target reports its class retransformed to the
     * agent's trapRetransformation, where the proxy keeps a breakpoint of its own; the debugger's JDI
     * receives the events of its own breakpoint only. JDI drops events of request IDs it does not
     * know before they reach its queue, so its event trace is what shows which events came in.
     */
    @Test
    void theProxysOwnEventsNeverReachTheDebugger() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        List<String> hits = new ArrayList<>();
        try (ProxyHarness h = new ProxyHarness()) {
            VirtualMachine vm = session(h);
            vm.setDebugTraceMode(VirtualMachine.TRACE_EVENTS);
            System.setErr(new PrintStream(trace, true, StandardCharsets.UTF_8));
            EventRequestManager erm = vm.eventRequestManager();
            erm.createBreakpointRequest(line(prepare(vm, MAIN), ADD)).enable();
            vm.resume();
            drain(vm, e -> {
                assertTrue(e.request() == null || erm.breakpointRequests().contains(e.request()), e::toString);
                if (e instanceof BreakpointEvent) {
                    hits.add(e.toString());
                }
            });
            assertTrue(h.targetEnds().contains("total=5 doubled=10 beforeReload=true reported=true"));
        } finally {
            System.setErr(err);
        }
        assertEquals(Collections.nCopies(3, "BreakpointEvent@" + MAIN + ":" + ADD + " in thread main"), hits);
        List<String> received = new ArrayList<>();
        Matcher m = Pattern.compile("\\[JDI: Event: (BreakpointEvent.*)]").matcher(trace.toString(StandardCharsets.UTF_8));
        while (m.find()) {
            received.add(m.group(1));
        }
        assertEquals(hits, received);
    }

    /**
     * J19: a method entry request that excludes reactor.tools.* (as IntelliJ's) reports the target's
     * own methods, but neither the _jr$ method nor the agent's methods that the target calls.
     */
    @Test
    void methodEntryShowsOnlyTheTargetsOwnMethods() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            VirtualMachine vm = session(h);
            MethodEntryRequest entry = vm.eventRequestManager().createMethodEntryRequest();
            for (String excluded : List.of("reactor.tools.*", "java.*", "javax.*", "sun.*", "jdk.*")) {
                entry.addClassExclusionFilter(excluded);
            }
            entry.setSuspendPolicy(EventRequest.SUSPEND_NONE);
            entry.enable();
            vm.resume();
            List<String> entered = new ArrayList<>();
            drain(vm, e -> {
                if (e instanceof MethodEntryEvent me) {
                    entered.add(me.method().declaringType().name() + "." + me.method().name());
                }
            });
            assertEquals(List.of(MAIN + ".main", MAIN + ".square", MAIN + ".square", MAIN + ".square"), entered);
        }
    }

    /** The target with the agent's stand-in (counting up to 3), the proxy, and JDI attached. */
    private static VirtualMachine session(ProxyHarness h) throws Exception {
        h.startTarget("app.", MAIN, "3");
        h.startProxy(List.of());
        VirtualMachine vm = h.attach();
        assertTrue(vm.description().endsWith("JDWP Proxy]"), vm.description());
        return vm;
    }

    /** Hands every event to the handler and resumes, until the debugger is disconnected. */
    private static void drain(VirtualMachine vm, EventHandler handler) throws Exception {
        while (true) {
            EventSet set = nextSet(vm);
            for (Event e : set) {
                handler.handle(e);
            }
            if (set.stream().anyMatch(e -> e instanceof VMDisconnectEvent)) {
                return;
            }
            set.resume();
        }
    }

    private static EventSet nextSet(VirtualMachine vm) throws InterruptedException {
        EventSet set = vm.eventQueue().remove(30000);
        assertNotNull(set, "no event within 30 s");
        return set;
    }

    private interface EventHandler {
        void handle(Event e) throws Exception;
    }

    private static String where(StepEvent e) {
        return e.location().declaringType().name() + "." + e.location().method().name() + ":" + e.location().lineNumber();
    }
}
