package com.talnolio.jdwpproxy;

import static com.talnolio.jdwpproxy.ProxyHarness.line;
import static com.talnolio.jdwpproxy.ProxyHarness.next;
import static com.talnolio.jdwpproxy.ProxyHarness.prepare;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.IntegerValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.StepRequest;

import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Debugging sessions through the proxy's real start, with the JDK's JDI as the debugger.
 */
class ProxySessionIT {
    /** Lines of app.Demo: the call of add in main, and the first and second line of add. */
    static final int CALL_LINE = 13, ADD_LINE = 20, RETURN_LINE = 21;

    @Test
    void plainTargetIsDebuggedThroughTheProxy() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            h.startTarget(null, "app.Demo", "3", "0");
            h.startProxy(List.of());
            VirtualMachine vm = h.attach();
            assertFalse(vm.description().endsWith("JDWP Proxy]"), vm.description());
            debugDemo(vm);
            assertTrue(h.targetEnds().contains("total=3"));
        }
    }

    @Test
    void targetWithTheAgentGoesThroughTheInterceptors() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            h.startTarget("app.", "app.Demo", "3", "0");
            h.startProxy(List.of());
            VirtualMachine vm = h.attach();
            assertTrue(vm.description().endsWith("JDWP Proxy]"), vm.description());
            debugDemo(vm);
            assertTrue(h.targetEnds().contains("total=3"));
        }
    }

    @Test
    void secondDebuggerReplacesTheFirstSession() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            h.startTarget(null, "app.Demo", "1000", "20");
            h.startProxy(List.of());
            VirtualMachine first = h.attach();
            ReferenceType demo = prepare(first, "app.Demo");
            first.eventRequestManager().createBreakpointRequest(line(demo, ADD_LINE)).enable();
            first.resume();
            // The first debugger is left stopped at the breakpoint in add when the second
            // attaches.
            next(first, BreakpointEvent.class);

            VirtualMachine second = h.attach();
            // The first session must see its disconnect before the second is used, so the handover
            // is complete.
            next(first, VMDisconnectEvent.class);
            // The class was loaded during the first session, so it is listed already, without
            // waiting for a ClassPrepare event.
            ReferenceType again = second.classesByName("app.Demo").get(0);
            BreakpointRequest bp = second.eventRequestManager().createBreakpointRequest(line(again, ADD_LINE));
            bp.enable();
            second.resume();
            BreakpointEvent hit = next(second, BreakpointEvent.class);
            assertEquals("add", hit.location().method().name());
            // Ending the target through the second debugger shows that it controls the target.
            second.exit(0);
            assertTrue(h.target.waitFor(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void debuggerIsServedAfterAClientThatNeverShookHands() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            h.startTarget(null, "app.Demo", "3", "0");
            List<String> output = h.startProxy(List.of());
            // The silent socket stays open while the real debugger works.
            try (Socket silent = new Socket("127.0.0.1", h.proxyPort)) {
                synchronized (output) {
                    // This waits, without its own deadline, until the proxy reports taking the
                    // silent connection, so the real attach comes after it.
                    while (output.stream().noneMatch(l -> l.startsWith("Accepted connection"))) {
                        output.wait(200);
                    }
                }
                // A preemptive timeout turns a proxy stuck on the silent client into a failure
                // instead of a hang.
                assertTimeoutPreemptively(Duration.ofSeconds(30), () -> debugDemo(h.attach()));
            }
            assertTrue(h.targetEnds().contains("total=3"));
        }
    }

    /** A breakpoint, the frames and a local, a step over, then the target runs to its end. */
    private static void debugDemo(VirtualMachine vm) throws Exception {
        ReferenceType demo = prepare(vm, "app.Demo");
        BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(line(demo, ADD_LINE));
        bp.enable();
        vm.resume();
        BreakpointEvent hit = next(vm, BreakpointEvent.class);
        ThreadReference thread = hit.thread();
        List<StackFrame> frames = thread.frames();
        assertEquals(List.of("add", "main"), frames.stream().map(f -> f.location().method().name()).toList());
        assertEquals(CALL_LINE, frames.get(1).location().lineNumber());
        StackFrame top = frames.get(0);
        // The local a must be 0 at the first stop in add.
        assertEquals(0, ((IntegerValue) top.getValue(top.visibleVariableByName("a"))).value());

        bp.disable();
        StepRequest step = vm.eventRequestManager().createStepRequest(thread, StepRequest.STEP_LINE, StepRequest.STEP_OVER);
        step.enable();
        vm.resume();
        StepEvent stepped = next(vm, StepEvent.class);
        assertEquals(RETURN_LINE, stepped.location().lineNumber());
        // With the step disabled, one resume lets the target run on until it ends and disconnects.
        step.disable();
        vm.resume();
        next(vm, VMDisconnectEvent.class);
    }
}
