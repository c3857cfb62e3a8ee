package app.step;

import com.talnolio.javarebel.DebuggerIntegrationFactory;
import com.talnolio.javarebel.DebuggerIntegrationImpl;

/**
 * The stepping tests' target: sums the squares of the numbers below its argument, asks the agent
 * whether a reload happened yet, doubles the sum in a method named like the agent's generated
 * members, and reports itself retransformed to the agent's trap, as the agent does after a reload.
 */
public class Stepper {
    public static void main(String[] args) {
        int count = Integer.parseInt(args[0]);
        int total = 0;
        for (int i = 0; i < count; i++) {
            int square = square(i);
            total += square;
        }
        boolean beforeReload = DebuggerIntegrationImpl.isBeforeReload();
        int doubled = _jr$twice(total);
        boolean reported = DebuggerIntegrationFactory.useRetransformationTrap;
        if (reported) {
            // as the agent does once it has a new version of the class
            DebuggerIntegrationFactory.trapRetransformation(Stepper.class.getName());
        }
        System.out.println("total=" + total + " doubled=" + doubled + " beforeReload=" + beforeReload + " reported=" + reported);
    }

    static int square(int x) {
        return x * x;
    }

    static int _jr$twice(int x) {
        return 2 * x;
    }
}
