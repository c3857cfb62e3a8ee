package com.talnolio.jdwpproxy;

import static com.talnolio.jdwpproxy.ProxyHarness.line;
import static com.talnolio.jdwpproxy.ProxyHarness.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reloads of a class through the agent's stand-in (jobs J10 to J16): the test compiles a changed
 * app.reload.live.Counter, which adds a static field and a static method, into a class folder that
 * comes first on the target's class path, and asks the debugger to redefine it (with
 * app.reload.Greeting, outside the agent's prefix).
 */
class ReloadIT {
    static final String COUNTER = "app.reload.live.Counter";
    /** The changed Counter: extra is 8, last comes after a new field, and line 12 has code only in this version. */
    static final String NEW_COUNTER = """
        package app.reload.live;

        public class Counter {
            static int total;
            static int extra = "reloaded".length();
            int first;
            int last;

            public static int step(int n) {
                int add = n * extra;
                total += add;
                return add;
            }

            static int twice(int n) {
                return 2 * n + extra;
            }
        }
        """;
    static final String NEW_GREETING = """
        package app.reload;

        public class Greeting {
            static String text() {
                return "hot swapped";
            }
        }
        """;
    /** Line of the original Counter.step, and a line that only the changed Counter has. */
    static final int ORIGINAL_LINE = 10, NEW_LINE = 12;

    @TempDir
    Path dir;
    final ProxyHarness h = new ProxyHarness();

    @AfterEach
    void end() {
        h.close();
    }

    @Test
    void redefineOfAReloadableClassMakesAVersionAndOtherClassesAreHotSwapped() throws Exception {
        VirtualMachine vm = start();
        vm.suspend(); // as at a breakpoint: the agent's change detector waits, the proxy's checkAndReload reloads
        redefine(vm);
        assertNotNull(vm.classesByName(COUNTER).get(0).fieldByName("extra"), "the version is not seen yet");
        vm.resume();
        awaitOutput("Counter\\$\\$M\\$_jr_\\w+_1 hot swapped");
    }

    @Test
    void reloadedClassIsListedOnceUnderItsOriginalName() throws Exception {
        VirtualMachine vm = start();
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter(COUNTER);
        prepare.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        prepare.enable();
        reload(vm);
        ClassPrepareEvent prepared = next(vm, ClassPrepareEvent.class);
        assertSame(prepare, prepared.request());
        assertEquals(COUNTER, prepared.referenceType().name());
        List<ReferenceType> listed = vm.allClasses().stream().filter(t -> t.name().startsWith(COUNTER)).toList();
        assertEquals(1, listed.size(), listed.toString());
        assertEquals(COUNTER, listed.get(0).name());
        assertEquals(listed, vm.classesByName(COUNTER));
        assertEquals(listed.get(0), prepared.referenceType());
    }

    @Test
    void breakpointSetAfterTheReloadIsPlacedInTheNewestVersion() throws Exception {
        VirtualMachine vm = start();
        reload(vm);
        BreakpointEvent hit = hitInNewestVersion(vm);
        assertEquals(COUNTER, hit.location().declaringType().name());
        assertEquals("step", hit.location().method().name());
    }

    @Test
    void membersAddedByTheReloadAreShownAndRead() throws Exception {
        VirtualMachine vm = start();
        reload(vm);
        ReferenceType counter = vm.classesByName(COUNTER).get(0);
        assertFalse(counter.methodsByName("twice").isEmpty());
        Field extra = counter.fieldByName("extra");
        assertNotNull(extra, counter.fields().toString());
        assertEquals(8, ((IntegerValue) counter.getValue(extra)).value());
    }

    @Test
    void writingAFieldOfTheReloadedClassReachesTheCurrentVersion() throws Exception {
        VirtualMachine vm = start();
        reload(vm);
        ClassType counter = (ClassType) vm.classesByName(COUNTER).get(0);
        counter.setValue(counter.fieldByName("extra"), vm.mirrorOf(1000));
        awaitOutput("round"); // the next round runs wholly after the write
        Matcher round = awaitOutput("round (\\d+): \\d+ (\\d+) ");
        assertEquals(Integer.parseInt(round.group(1)) * 1000, Integer.parseInt(round.group(2)));
    }

    @Test
    void writingAFieldOfAnObjectMadeBeforeTheReloadReachesIt() throws Exception {
        VirtualMachine vm = start();
        reload(vm);
        ClassType main = (ClassType) vm.classesByName("app.reload.ReloadMain").get(0);
        ObjectReference counter = (ObjectReference) main.getValue(main.fieldByName("COUNTER"));
        Field last = counter.referenceType().fieldByName("last"); // the version's field ID
        counter.setValue(last, vm.mirrorOf(1000));
        assertEquals(1000, ((IntegerValue) counter.getValue(last)).value());
    }

    @Test
    void methodAddedByTheReloadIsInvokedInTheTarget() throws Exception {
        VirtualMachine vm = start();
        reload(vm);
        BreakpointEvent hit = hitInNewestVersion(vm);
        ClassType counter = (ClassType) hit.location().declaringType();
        IntegerValue twice = (IntegerValue) counter.invokeMethod(hit.thread(), counter.methodsByName("twice").get(0),
            List.of(vm.mirrorOf(21)), ClassType.INVOKE_SINGLE_THREADED);
        assertEquals(50, twice.value());
    }

    @Test
    void breakpointSetBeforeTheReloadStillHitsAfterIt() throws Exception {
        VirtualMachine vm = start();
        BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(
            line(vm.classesByName(COUNTER).get(0), ORIGINAL_LINE));
        bp.enable();
        next(vm, BreakpointEvent.class);
        compile(); // the agent's change detector reloads it (JDI's redefine would delete the breakpoint itself)
        int afterVersion = 0;
        for (int hits = 0; hits < 100 && afterVersion < 3; hits++) {
            vm.resume();
            assertSame(bp, next(vm, BreakpointEvent.class).request());
            synchronized (h.targetOutput) {
                afterVersion += String.join("\n", h.targetOutput).contains("$$M$") ? 1 : 0;
            }
        }
        assertEquals(3, afterVersion, "no version seen: " + h.targetOutput);
    }

    /** Starts the target with its own class folder first on its class path, the proxy and the debugger. */
    private VirtualMachine start() throws Exception {
        Path counter = dir.resolve("cp/app/reload/live/Counter.class");
        Files.createDirectories(counter.getParent());
        Files.copy(Path.of(ProxyHarness.TEST_CLASSES, "app/reload/live/Counter.class"), counter);
        h.classPath = dir.resolve("cp") + File.pathSeparator + ProxyHarness.TEST_CLASSES;
        h.startTarget("app.reload.live.", "app.reload.ReloadMain", "1000");
        h.startProxy(List.of());
        VirtualMachine vm = h.attach();
        vm.resume();
        awaitOutput("round 3:");
        return vm;
    }

    /** Compiles the changed classes and puts Counter's class file on the target's class path. */
    private Map<String, byte[]> compile() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Path out = dir.resolve("out");
        Files.writeString(src.resolve("Counter.java"), NEW_COUNTER);
        Files.writeString(src.resolve("Greeting.java"), NEW_GREETING);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(),
            src.resolve("Counter.java").toString(), src.resolve("Greeting.java").toString()));
        Path counter = out.resolve("app/reload/live/Counter.class");
        Path staged = Files.copy(counter, dir.resolve("cp/Counter.class"));
        Files.move(staged, dir.resolve("cp/app/reload/live/Counter.class"), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
        return Map.of(COUNTER, Files.readAllBytes(counter),
            "app.reload.Greeting", Files.readAllBytes(out.resolve("app/reload/Greeting.class")));
    }

    /** Writes the changed class files and asks the debugger to redefine both classes. */
    private void redefine(VirtualMachine vm) throws Exception {
        Map<String, byte[]> files = compile();
        vm.redefineClasses(Map.of(vm.classesByName(COUNTER).get(0), files.get(COUNTER),
            vm.classesByName("app.reload.Greeting").get(0), files.get("app.reload.Greeting")));
    }

    /** Redefines the classes while the target runs, and waits until it runs the version. */
    private void reload(VirtualMachine vm) throws Exception {
        redefine(vm);
        awaitOutput("\\$\\$M\\$");
    }

    /** Sets a breakpoint on the line that only the changed Counter has, and waits for its hit. */
    private static BreakpointEvent hitInNewestVersion(VirtualMachine vm) throws Exception {
        BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(line(vm.classesByName(COUNTER).get(0), NEW_LINE));
        bp.enable();
        BreakpointEvent hit = next(vm, BreakpointEvent.class);
        assertEquals(NEW_LINE, hit.location().lineNumber());
        return hit;
    }

    /** Waits for a line of the target's output, printed from now on, that matches. */
    private Matcher awaitOutput(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + 20000;
        synchronized (h.targetOutput) {
            for (int seen = h.targetOutput.size(); System.currentTimeMillis() < deadline; h.targetOutput.wait(200)) {
                for (; seen < h.targetOutput.size(); seen++) {
                    Matcher m = pattern.matcher(h.targetOutput.get(seen));
                    if (m.find()) {
                        return m;
                    }
                }
            }
        }
        return fail("no line " + regex + " in " + h.targetOutput);
    }
}
