package app.reload;

/** Outside the agent's prefix (app.reload.live.): the debugger's redefine goes to HotSwap. */
public class Greeting {
    static String text() {
        return "hello";
    }
}
