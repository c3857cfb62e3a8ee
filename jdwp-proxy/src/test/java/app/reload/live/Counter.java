package app.reload.live;

/** A running total; reloadable, its package being the agent's prefix. */
public class Counter {
    static int total;
    /** An instance field, which the changed version moves behind a new one. */
    int last;

    public static int step(int n) {
        total += n;
        return total;
    }
}
