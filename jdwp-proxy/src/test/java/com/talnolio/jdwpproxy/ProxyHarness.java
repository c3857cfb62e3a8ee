package com.talnolio.jdwpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts what a debugging session needs the way the README says: a target JVM with the JDWP
 * agent (and, if asked, the agent's stand-in), the proxy from its built jar, and the JDK's JDI as
 * the debugger on the proxy's port.
 */
class ProxyHarness implements AutoCloseable {
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final String PROXY_JAR = "target/jdwp-proxy.jar";
    static final String AGENT_JAR = "../stubs/target/agent-stand-in.jar";
    static final String TEST_CLASSES = "target/test-classes";

    private final List<Process> processes = new ArrayList<>();
    final List<String> targetOutput = new ArrayList<>();
    Process target;
    Process proxy;
    /** What the proxy prints, filled while it runs (not with a quiet start). */
    List<String> proxyOutput = new ArrayList<>();
    int targetPort;
    int proxyPort;
    /** The target's class path. */
    String classPath = TEST_CLASSES;

    /** Starts the target suspended, with the agent's stand-in when a prefix is given. */
    void startTarget(String agentPrefix, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(JAVA));
        if (agentPrefix != null) {
            cmd.add("-javaagent:" + AGENT_JAR + "=" + agentPrefix);
        }
        targetPort = freePort();
        cmd.addAll(List.of("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + targetPort,
            "-cp", classPath, mainClass));
        cmd.addAll(List.of(args));
        target = start(cmd);
        waitForLine(target, targetOutput, Pattern.compile("Listening for transport dt_socket at address: " + targetPort));
    }

    /** A port that is free now; the JDWP agent listens on the same port again after a detach. */
    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts the proxy from its jar on a free port in front of the target. */
    List<String> startProxy(List<String> jvmOptions, String... extraArgs) throws Exception {
        proxyPort = freePort();
        List<String> cmd = new ArrayList<>(List.of(JAVA));
        cmd.addAll(jvmOptions);
        cmd.addAll(List.of("-jar", PROXY_JAR, String.valueOf(proxyPort), "127.0.0.1", String.valueOf(targetPort)));
        cmd.addAll(List.of(extraArgs));
        proxy = start(cmd);
        proxyOutput = new ArrayList<>();
        if (extraArgs.length == 0) {
            waitForLine(proxy, proxyOutput, Pattern.compile("Proxy listening on port " + proxyPort + ".*"));
        }
        return proxyOutput;
    }

    /** Attaches the JDK's JDI through the proxy, trying again while the proxy is not listening yet. */
    VirtualMachine attach() throws Exception {
        AttachingConnector connector = Bootstrap.virtualMachineManager().attachingConnectors().stream()
            .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().orElseThrow();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("hostname").setValue("127.0.0.1");
        arguments.get("port").setValue(String.valueOf(proxyPort));
        arguments.get("timeout").setValue("20000");
        for (int tries = 0; ; tries++) {
            try {
                return connector.attach(arguments);
            } catch (java.net.ConnectException refused) {
                if (tries == 100) {
                    throw refused;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Resumes the suspended target until the class is prepared. */
    static ReferenceType prepare(VirtualMachine vm, String className) throws InterruptedException {
        List<ReferenceType> loaded = vm.classesByName(className);
        if (!loaded.isEmpty()) {
            return loaded.get(0);
        }
        ClassPrepareRequest request = vm.eventRequestManager().createClassPrepareRequest();
        request.addClassFilter(className);
        request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        request.enable();
        vm.resume();
        ClassPrepareEvent event = next(vm, ClassPrepareEvent.class);
        request.disable();
        return event.referenceType();
    }

    /** The first location of a source line. */
    static Location line(ReferenceType type, int line) throws Exception {
        List<Location> locations = type.locationsOfLine(line);
        assertTrue(!locations.isEmpty(), "no code at line " + line);
        return locations.get(0);
    }

    /**
     * Waits for the next event of that kind, resuming the sets of other events. The VMStart set is
     * not resumed: the tests resume the suspended target themselves, and a second resume could undo
     * the suspension of an event that came in between.
     */
    static <T extends Event> T next(VirtualMachine vm, Class<T> kind) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            EventSet set = vm.eventQueue().remove(1000);
            if (set == null) {
                continue;
            }
            for (Event event : set) {
                if (kind.isInstance(event)) {
                    return kind.cast(event);
                }
            }
            if (!(set.iterator().next() instanceof VMStartEvent)) {
                set.resume();
            }
        }
        return fail("no " + kind.getSimpleName() + " within 30 s");
    }

    /** Waits for the target to end and returns its output. */
    List<String> targetEnds() throws Exception {
        assertTrue(target.waitFor(30, TimeUnit.SECONDS), "the target did not end");
        assertEquals(0, target.exitValue());
        synchronized (targetOutput) {
            return new ArrayList<>(targetOutput);
        }
    }

    private Process start(List<String> cmd) throws IOException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        processes.add(process);
        return process;
    }

    /** Reads the process's output in the background and waits for a line that matches. */
    static String waitForLine(Process process, List<String> sink, Pattern pattern) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread pump = new Thread(() -> {
            try {
                for (String l; (l = reader.readLine()) != null; ) {
                    synchronized (sink) {
                        sink.add(l);
                        sink.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
        long deadline = System.currentTimeMillis() + 20000;
        synchronized (sink) {
            while (System.currentTimeMillis() < deadline) {
                for (String l : sink) {
                    Matcher m = pattern.matcher(l);
                    if (m.find()) {
                        return m.group();
                    }
                }
                sink.wait(200);
            }
        }
        return fail("no line " + pattern + " in " + sink);
    }

    @Override
    public void close() {
        for (Process p : processes) {
            p.destroyForcibly();
        }
    }
}
