package com.talnolio.jdi;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads JNI type signatures ("I", "[Ljava/lang/String;", "(IJ)V") and converts between them and
 * Java type names ("int", "java.lang.String[]").
 */
class JNITypeParser {
    private final String signature;

    JNITypeParser(String signature) {
        this.signature = signature;
    }

    String signature() {
        return signature;
    }

    /** The Java name of the type, e.g. "java.lang.String[]". */
    String typeName() {
        return typeName(signature, 0);
    }

    /** The JDWP tag of the type: its first signature character. */
    byte jdwpTag() {
        return (byte) signature.charAt(0);
    }

    /** The signatures of a method signature's parameters. */
    List<String> argumentSignatures() {
        List<String> args = new ArrayList<>();
        int i = 1;
        while (signature.charAt(i) != ')') {
            int end = endOfType(signature, i);
            args.add(signature.substring(i, end));
            i = end;
        }
        return args;
    }

    /** The return type signature of a method signature. */
    String returnSignature() {
        return signature.substring(signature.indexOf(')') + 1);
    }

    static String convertSignatureToClassname(String signature) {
        return new JNITypeParser(signature).typeName();
    }

    /** E.g. "int" -> "I", "java.lang.String[]" -> "[Ljava/lang/String;". */
    static String typeNameToSignature(String typeName) {
        StringBuilder sb = new StringBuilder();
        String name = typeName;
        while (name.endsWith("[]")) {
            sb.append('[');
            name = name.substring(0, name.length() - 2);
        }
        switch (name) {
            case "boolean": return sb.append('Z').toString();
            case "byte": return sb.append('B').toString();
            case "char": return sb.append('C').toString();
            case "short": return sb.append('S').toString();
            case "int": return sb.append('I').toString();
            case "long": return sb.append('J').toString();
            case "float": return sb.append('F').toString();
            case "double": return sb.append('D').toString();
            case "void": return sb.append('V').toString();
            default: return sb.append('L').append(name.replace('.', '/')).append(';').toString();
        }
    }

    private static String typeName(String sig, int i) {
        switch (sig.charAt(i)) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            case 'V': return "void";
            case '[': return typeName(sig, i + 1) + "[]";
            case 'L': return sig.substring(i + 1, sig.indexOf(';', i)).replace('/', '.');
            default: throw new IllegalArgumentException("Invalid JNI signature: " + sig);
        }
    }

    /** Index just past the type signature that starts at i. */
    private static int endOfType(String sig, int i) {
        while (sig.charAt(i) == '[') {
            i++;
        }
        return sig.charAt(i) == 'L' ? sig.indexOf(';', i) + 1 : i + 1;
    }
}
