package app.reload;

import app.reload.live.Counter;

import com.talnolio.javarebel.DebuggerIntegrationImpl;

/**
 * Target of the reload tests: counts in rounds (its first argument), once through the code of
 * app.reload.live.Counter as loaded and once through its newest version (as the agent routes calls),
 * and prints both results with the version's name and a greeting. It keeps a Counter made before any
 * reload.
 */
public class ReloadMain {
    static final Counter COUNTER = new Counter();

    public static void main(String[] args) throws Exception {
        for (int round = 1; round <= Integer.parseInt(args[0]); round++) {
            int loaded = Counter.step(round);
            Class<?> current = DebuggerIntegrationImpl.getCurrentClass(Counter.class);
            Object latest = current.getMethod("step", int.class).invoke(null, round);
            System.out.println("round " + round + ": " + loaded + " " + latest + " " + current.getName() + " " + Greeting.text());
            Thread.sleep(100);
        }
    }
}
