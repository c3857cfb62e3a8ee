package com.talnolio.jdi.util;

/**
 * Naming rules for the classes and members the agent generates. A versioned class is named
 * "&lt;original binary name&gt;$$M$...", e.g. "app.Foo$$M$_jr_1a2b_3", in dotted or slashed form.
 */
public class RebelConventions {

    /**
     * Packages of the agent's own classes.
     */
    private static final String[] AGENT_PACKAGES = { "com.talnolio.javarebel.", "com.talnolio.jrebel.",
            "org.zeroturnaround.javarebel.", "org.zeroturnaround.jrebel.", "com.talnolio.reload." };

    /**
     * True for versioned classes and for classes of the agent's packages.
     */
    public static boolean isRebelClassName(String className) {
        if (isVersionedClassName(className)) {
            return true;
        }
        for (String pkg : AGENT_PACKAGES) {
            if (className.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVersionedClassName(String className) {
        return className.contains(RebelConstants.VERSIONED_NAME_INSERT);
    }

    /**
     * "a.B$$M$_jr_1a2b_3" gives "a.B" ("a/B$$M$..." gives "a/B"); other names come back unchanged.
     */
    public static String originalClassName(String className) {
        int i = className.indexOf(RebelConstants.VERSIONED_NAME_INSERT);
        return i < 0 ? className : className.substring(0, i);
    }

    /**
     * True for the generated members, whose names start with "_jr$".
     */
    public static boolean isRebelMethodName(String name) {
        return name.startsWith(RebelConstants.GRIFFIN_MEMBER_PREFIX);
    }

    public static boolean isConstructor(String methodName) {
        return RebelConstants.CONSTRUCTOR_NAME.equals(methodName);
    }

    public static boolean isStaticInitializer(String methodName) {
        return RebelConstants.STATIC_INITIALIZER_NAME.equals(methodName);
    }
}
