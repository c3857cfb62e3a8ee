/*
 * Runs the proxy's jar in front of app.Demo through ProxyHarness and checks its own runtime. It
 * checks the debug log, written to a file under rebel.metadata.path or to standard output, and
 * that the proxy exits with status 1 once the process named by rebel.parent.pid ends. It also
 * checks that the proxy prints nothing with -q or --quiet. session starts a new target and proxy
 * on the same harness for each run and waits until the target disconnects. until polls a source of
 * lines, either a snapshot from copy or a log file, until one matches.
 */
package com.talnolio.jdwpproxy;

import static com.talnolio.jdwpproxy.ProxyHarness.next;
import static com.talnolio.jdwpproxy.ProxyHarness.prepare;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.VMDisconnectEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy's own runtime: its debug log, the parent watch and the quiet start, through its real
 * start in front of a plain app.Demo, with the JDK's JDI as the debugger.
 */
class ProxyRuntimeIT {
    /** The time stamp that starts each debug log line. */
    static final String STAMP = "^\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] ";

    @Test
    void debugModeLogsTheSessionIntoTheMetadataDirectory(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            // Without debug mode, it waits for the proxy's disconnect line, so the session has
            // ended before the directory is checked to be still empty.
            until(copy(session(h, List.of("-Drebel.metadata.path=" + dir))), "Client /127.0.0.1 disconnected");
            assertEquals(0, dir.toFile().list().length, "a log file without debug mode");

            session(h, List.of("-Drebel.di.debugmode=true", "-Drebel.metadata.path=" + dir));
            // The log file is read only once exactly one file exists; zero files give an empty
            // list, so until keeps polling while the file is written.
            List<String> log = until(() -> {
                File[] files = dir.toFile().listFiles();
                return files.length == 1 ? Files.readAllLines(files[0].toPath()) : List.of();
            }, "\\[server\\] .* client disconnected$");
            // After the time stamp comes a bracketed number and then a bracketed tag; the IDSizes
            // packet must appear once with > and once with <.
            assertLine(log, STAMP + "\\[\\d+\\] \\[server\\] Accepted connection from /127.0.0.1$");
            assertLine(log, STAMP + "\\[\\d+\\] \\[sess\\] > IDE \\d+ VirtualMachine\\$IDSizes$");
            assertLine(log, STAMP + "\\[\\d+\\] \\[sess\\] < IDE \\d+ VirtualMachine\\$IDSizes$");
        }
    }

    @Test
    void debugLogGoesToStandardOutputInsteadOfTheFile(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            // On standard output the format differs from the file: after the stamp comes a thread
            // name and a tag with a colon, as in "main server:", instead of the bracketed parts.
            List<String> out = until(copy(session(h, List.of("-Drebel.di.debugmode=true",
                "-Drebel.di.log.stdout=true", "-Drebel.metadata.path=" + dir))), "server: .* client disconnected$");
            assertLine(out, STAMP + "main server: Accepted connection from /127.0.0.1$");
            assertLine(out, STAMP + "ide-request-packets sess: > IDE \\d+ VirtualMachine\\$IDSizes$");
            assertEquals(0, dir.toFile().list().length, "a log file with the log on standard output");
        }
    }

    @Test
    void proxyServesWhileTheParentLivesAndExitsWithStatusOneWhenItEnds() throws Exception {
        // A separate sleep process acts as the parent, so its end can be chosen by the test.
        Process parent = new ProcessBuilder("sleep", "120").start();
        try (ProxyHarness h = new ProxyHarness()) {
            h.startTarget(null, "app.Demo", "100000", "20");
            h.startProxy(List.of("-Drebel.parent.pid=" + parent.pid()));
            VirtualMachine vm = h.attach();
            prepare(vm, "app.Demo");
            // After some time running under a live parent, the proxy must still answer a JDI
            // query.
            Thread.sleep(1500);
            assertEquals(1, vm.classesByName("app.Demo").size());

            parent.destroy();
            parent.waitFor();
            // Ending the parent must end the proxy within 5 s with exit status 1.
            assertTrue(h.proxy.waitFor(5, TimeUnit.SECONDS), "the proxy outlived its parent");
            assertEquals(1, h.proxy.exitValue());
        } finally {
            // Kills the parent too when an assertion fails before it is destroyed above.
            parent.destroyForcibly();
        }
    }

    @Test
    void quietProxyPrintsNothing() throws Exception {
        try (ProxyHarness h = new ProxyHarness()) {
            List<String> out = until(copy(session(h, List.of())), "Client /127.0.0.1 disconnected");
            assertLine(out, "^Proxy listening on port " + h.proxyPort + " and will connect to 127.0.0.1:" + h.targetPort);
            assertLine(out, "^Accepted connection from /127.0.0.1$");
            // With a flag as an extra argument, startProxy neither waits for the listening line
            // nor starts a reader thread. The proxy's raw stream is therefore still unread, and it
            // can be read in full here.
            for (String flag : List.of("-q", "--quiet")) {
                session(h, List.of(), flag);
                // The proxy keeps listening after the session, so it is ended and awaited before
                // its output is read to the end.
                h.proxy.toHandle().destroy();
                h.proxy.waitFor();
                assertEquals("", new String(h.proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8), flag);
            }
        }
    }

    /** A new target, the proxy with these options and arguments, and a session to the target's end. */
    private static List<String> session(ProxyHarness h, List<String> options, String... args) throws Exception {
        h.startTarget(null, "app.Demo", "3", "0");
        List<String> out = h.startProxy(options, args);
        VirtualMachine vm = h.attach();
        // The target was started suspended and next does not resume the VMStart set, so this one
        // resume lets it run to its end.
        vm.resume();
        next(vm, VMDisconnectEvent.class);
        return out;
    }

    /** The lines so far of a process's output that the harness reads in the background. */
    private static Callable<List<String>> copy(List<String> sink) {
        // The harness's reader thread adds to the list while holding its lock, so the copy takes
        // the same lock.
        return () -> {
            synchronized (sink) {
                return new ArrayList<>(sink);
            }
        };
    }

    /** Polls the lines until one matches, then returns them. */
    private static List<String> until(Callable<List<String>> lines, String regex) throws Exception {
        // Polls 200 times at 100 ms, about 20 s in all, calling the source afresh each time.
        for (int i = 0; i < 200; i++) {
            List<String> now = lines.call();
            if (now.stream().anyMatch(Pattern.compile(regex).asPredicate())) {
                return now;
            }
            Thread.sleep(100);
        }
        // The last call's lines go into the failure message.
        return fail("no line " + regex + " in " + lines.call());
    }

    private static void assertLine(List<String> lines, String regex) {
        assertTrue(lines.stream().anyMatch(Pattern.compile(regex).asPredicate()), "no line " + regex + " in " + lines);
    }
}
