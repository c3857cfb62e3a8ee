/*
 * Runs the proxy's jar with too few or non-numeric arguments and checks that each run exits with
 * status 1 and prints the matching message; run starts the JVM and returns its exit status and
 * output joined by a space.
 */
package com.talnolio.jdwpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start's argument errors.
 */
class MainArgumentsIT {

    @Test
    void missingOrNonNumericArgumentsExitWithStatusOne() throws Exception {
        assertEquals("1 Arguments required: <listening port> <target host> <target port>", run("5006", "127.0.0.1"));
        assertEquals("1 Invalid listening port - must be numeric: x", run("x", "127.0.0.1", "5005"));
        assertEquals("1 Invalid target port - must be numeric: y", run("5006", "127.0.0.1", "y"));
    }

    private static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(ProxyHarness.JAVA, "-jar", ProxyHarness.PROXY_JAR));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads standard output and error, merged, until the process closes them, and only then
        // takes the exit status, e.g. "1 Invalid target port - must be numeric: y".
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return p.waitFor() + " " + out;
    }
}
