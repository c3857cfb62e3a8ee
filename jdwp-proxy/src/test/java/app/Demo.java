package app;

/**
 * The tests' target program: adds the numbers below its first argument, pausing its second
 * argument in milliseconds between the steps.
 */
public class Demo {
    public static void main(String[] args) throws Exception {
        int count = Integer.parseInt(args[0]);
        long pause = Long.parseLong(args[1]);
        int total = 0;
        for (int i = 0; i < count; i++) {
            total = add(total, i);
            Thread.sleep(pause);
        }
        System.out.println("total=" + total);
    }

    static int add(int a, int b) {
        int sum = a + b;
        return sum;
    }
}
