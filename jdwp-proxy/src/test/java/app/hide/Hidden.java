package app.hide;

import com.talnolio.javarebel.DebuggerIntegrationImpl;

import java.io.Serializable;

/**
 * Target of HidingIT: a class with members named like the agent's generated ones. Its work runs
 * through the agent's integration into a generated forwarding method; given a class name, it then
 * runs that class's static count(int) as well.
 */
public class Hidden implements Serializable {
    private static final long serialVersionUID = 7L;
    static int _jr$calls;
    int total;

    public static void main(String[] args) throws Throwable {
        Hidden h = new Hidden();
        Object total = DebuggerIntegrationImpl.invokeMethod(Hidden.class, h, "_jr$ig$fwd", "(I)I", new Object[] {5});
        System.out.println("total=" + total + " calls=" + _jr$calls);
        if (args.length > 0) {
            System.out.println("count=" + Class.forName(args[0]).getMethod("count", int.class).invoke(null, 0));
        }
    }

    int _jr$ig$fwd(int n) {
        _jr$calls++;
        return add(n);
    }

    int add(int n) {
        total += n;
        return total;
    }
}
