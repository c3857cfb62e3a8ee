package app.eval;

import java.util.Map;

/**
 * The evaluation tests' target: prices a basket of items for one, then for two of each.
 */
public class EvalMain {
    public static void main(String[] args) {
        Item[] basket = {new Item("pear", 30), new Item("fig", 45)};
        for (int quantity = 1; quantity <= 2; quantity++) {
            System.out.println("quantity " + quantity + ": " + total(basket, quantity));
        }
    }

    static int total(Item[] basket, int quantity) {
        int sum = 0;
        for (Item item : basket) {
            sum += item.cost(quantity);
        }
        return sum;
    }

    /** Class and method of the top frame of the agent's thread rebel-debugger-thread, and who asked. */
    static String debuggerThreadAt() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey().getName().equals("rebel-debugger-thread") && e.getValue().length > 0) {
                StackTraceElement top = e.getValue()[0];
                return top.getClassName() + "." + top.getMethodName() + " asked by " + Item.caller();
            }
        }
        return "no rebel-debugger-thread";
    }
}
