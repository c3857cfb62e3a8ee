package com.talnolio.jdwpproxy;

import static com.talnolio.jdwpproxy.ProxyHarness.next;
import static com.talnolio.jdwpproxy.ProxyHarness.prepare;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The proxy's work with the agent's debugger integration (DI), on the target app.eval.EvalMain run
 * with the agent's stand-in: attach, evaluations and array access. The debugger stops on entry to
 * EvalMain.total(basket, quantity) or Item.cost(quantity).
 */
class AgentIntegrationIT {
    /** What the target's methods append when the DI's invokeMethod called them. */
    static final String BY_DI = " asked by com.talnolio.javarebel.DebuggerIntegrationImpl.invokeMethod";

    /**
     * J9: rebel-debugger-thread stays parked in the factory's trap while the session goes on, and
     * the debugger's evaluations go through the DI. Without the attach the thread would loop and
     * sleep, and the target would be called from the stopped frame; a trap event passed on to the
     * debugger would be resumed by it (its request is unknown) and free the thread.
     */
    @Test
    void proxyAttachesThroughTheTrapAndParksTheDebuggerThread() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            BreakpointEvent hit = firstHit(h, "app.eval.EvalMain", "total");
            VirtualMachine vm = hit.virtualMachine();
            for (int quantity = 1; quantity <= 2; quantity++) {
                assertEquals(quantity, ((IntegerValue) hit.thread().frame(0).getArgumentValues().get(1)).value());
                assertFalse(vm.allThreads().stream().anyMatch(t -> t.name().startsWith("rebel-debugger")));
                assertEquals("com.talnolio.javarebel.DebuggerIntegrationFactory.trap" + BY_DI,
                    call(hit, "app.eval.EvalMain", null, "debuggerThreadAt"));
                vm.resume();
                hit = quantity == 1 ? next(vm, BreakpointEvent.class) : null;
            }
            assertTrue(h.targetEnds().contains("quantity 2: 150"));
        }
    }

    /**
     * J16: a method invoked on an Item and a static one of Item give their values, computed in the
     * target, through the DI's invokeMethod (a plain invocation would be called from Item.cost).
     */
    @Test
    void evaluationsReturnTheirValuesThroughTheIntegration() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            BreakpointEvent hit = firstHit(h, "app.eval.Item", "cost");
            hit.request().disable(); // quote calls cost
            VirtualMachine vm = hit.virtualMachine();
            assertEquals("120" + BY_DI, call(hit, "app.eval.Item", hit.thread().frame(0).thisObject(), "quote", vm.mirrorOf(4)));
            assertEquals("3 x fig" + BY_DI, call(hit, "app.eval.Item", null, "label", vm.mirrorOf(3), vm.mirrorOf("fig")));
        }
    }

    /**
     * J17: the basket, an Item[] (its element type is reloadable, so the proxy asks the DI for the
     * original array and converts what is stored), is read and one element set; the target then
     * prices the changed basket. The stand-in's original is the array itself and its conversion
     * keeps the value, so this shows that the rewritten commands still give the right answers.
     */
    @Test
    void arrayIsReadAndSetThroughTheArrayHandler() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            BreakpointEvent hit = firstHit(h, "app.eval.EvalMain", "total", "-Drebel.di.debugmode=true", "-Drebel.di.log.stdout=true");
            VirtualMachine vm = hit.virtualMachine();
            ArrayReference basket = (ArrayReference) hit.thread().frame(0).getArgumentValues().get(0);
            assertEquals(2, basket.length());
            ReferenceType item = vm.classesByName("app.eval.Item").get(0);
            assertEquals(List.of("pear", "fig"), basket.getValues().stream()
                .map(v -> ((StringReference) ((ObjectReference) v).getValue(item.fieldByName("name"))).value()).toList());
            basket.setValue(1, basket.getValue(0));
            assertEquals(basket.getValue(0), basket.getValue(1));
            synchronized (h.proxyOutput) {
                assertTrue(h.proxyOutput.stream().anyMatch(l -> l.contains("ide-request-packets enter invokeOnThread")
                    && l.contains("DebuggerIntegrationImpl#arrayOriginal")), "the array handler was not used");
            }
            vm.eventRequestManager().deleteAllBreakpoints();
            vm.resume();
            assertTrue(h.targetEnds().containsAll(List.of("quantity 1: 60", "quantity 2: 120")));
        }
    }

    /** Starts the target, the proxy and the debugger, and runs to the entry of that method. */
    private static BreakpointEvent firstHit(ProxyHarness h, String className, String method, String... proxyOptions)
            throws Exception {
        h.startTarget("app.", "app.eval.EvalMain");
        h.startProxy(List.of(proxyOptions));
        VirtualMachine vm = h.attach();
        ReferenceType type = prepare(vm, className);
        vm.eventRequestManager().createBreakpointRequest(type.methodsByName(method).get(0).location()).enable();
        vm.resume();
        return next(vm, BreakpointEvent.class);
    }

    /** Invokes the only method of that name, static when the receiver is null, on the hit's thread. */
    private static String call(BreakpointEvent hit, String className, ObjectReference self, String method, Value... args)
            throws Exception {
        ClassType type = (ClassType) hit.virtualMachine().classesByName(className).get(0);
        com.sun.jdi.Method m = type.methodsByName(method).get(0);
        Value result = self == null ? type.invokeMethod(hit.thread(), m, List.of(args), 0)
            : self.invokeMethod(hit.thread(), m, List.of(args), 0);
        return ((StringReference) result).value();
    }
}
