package app.eval;

/**
 * An item of a basket: a name and a unit price. Its quotes say who asked for them.
 */
public class Item {
    final String name;
    final int price;

    Item(String name, int price) {
        this.name = name;
        this.price = price;
    }

    /** The price of that many items. */
    int cost(int quantity) {
        return price * quantity;
    }

    /** The price of that many items, and who asked for it. */
    String quote(int quantity) {
        return cost(quantity) + " asked by " + caller();
    }

    /** A label for a count of items named so, e.g. "3 x fig", and who asked for it. */
    static String label(int count, String name) {
        return count + " x " + name + " asked by " + caller();
    }

    /** Class and method of the frame that called the caller of this method, reflection frames left out. */
    static String caller() {
        return StackWalker.getInstance().walk(frames -> frames.skip(2)
            .map(f -> f.getClassName() + "." + f.getMethodName()).findFirst().orElse("nobody"));
    }
}
