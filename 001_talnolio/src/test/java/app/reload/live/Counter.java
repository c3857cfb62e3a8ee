package app.reload.live;

/** A running total; reloadable, its package being the agent's prefix. */
public class Counter {
    static int total;

    public static int step(int n) {
        total += n;
        return total;
    }
}
