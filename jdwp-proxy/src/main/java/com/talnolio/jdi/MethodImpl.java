/*
 * Mirrors one method of a target type and answers line queries from a JDWP line table that is
 * fetched on first use and then cached. location, allLineLocations and lineNumber all go through
 * lineTable(), which turns absent or native line data into AbsentInformationException. location
 * and allLineLocations call hasCode() first, so for abstract and native methods they send no
 * command. Argument names and types come from parsing the method's JNI signature.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.AbsentInformationException;
import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A method of a type in the target. Its line table is read once, when first needed.
 */
public class MethodImpl extends TypeComponentImpl implements Method {

    /**
     * Access flag bits as in the class file format, tested against modifiers().
     */
    private static final int ACC_PUBLIC = 0x0001;
    private static final int ACC_NATIVE = 0x0100;
    private static final int ACC_ABSTRACT = 0x0400;

    /**
     * Volatile so that a table cached by one thread is seen by the others; two threads that both
     * see null each send the command, and the later assignment is kept.
     */
    private volatile JDWP.Method.LineTable lineTable;

    MethodImpl(ReferenceTypeImpl declaringType, long ref, String name, String signature, String genericSignature, int modifiers) {
        super(declaringType, ref, name, signature, genericSignature, modifiers);
    }

    public boolean isPublic() {
        return (modifiers() & ACC_PUBLIC) != 0;
    }

    public boolean isAbstract() {
        return (modifiers() & ACC_ABSTRACT) != 0;
    }

    /**
     * True only when neither abstract nor native is set, since only such methods have code indexes
     * to locate.
     */
    private boolean hasCode() {
        return (modifiers() & (ACC_ABSTRACT | ACC_NATIVE)) == 0;
    }

    public boolean isConstructor() {
        return "<init>".equals(name());
    }

    private JDWP.Method.LineTable lineTable() throws AbsentInformationException {
        if (lineTable == null) {
            try {
                lineTable = new JDWP.Method.LineTable(declaringType.vm,
                        declaringType.vm.sendChecked(JDWP.Method.COMMAND_SET, JDWP.Method.LineTable.COMMAND, ps -> {
                            ps.writeClassRef(declaringType.ref());
                            ps.writeMethodRef(ref());
                        }));
            } catch (JDWPException e) {
                // Both codes mean the target has no line data for this method, so they become the
                // checked JDI exception; any other code becomes its unchecked counterpart through
                // toJDIException.
                if (e.errorCode == JDWP.Error.ABSENT_INFORMATION || e.errorCode == JDWP.Error.NATIVE_METHOD) {
                    throw new AbsentInformationException();
                }
                throw e.toJDIException();
            }
        }
        return lineTable;
    }

    /** The location of the first code index; null for a method without code. */
    public Location location() {
        if (!hasCode()) {
            return null;
        }
        long start;
        try {
            start = lineTable().start;
        } catch (AbsentInformationException e) {
            // Without line data the location still exists and falls back to code index 0.
            start = 0;
        }
        return new LocationImpl(declaringType.vm, declaringType, ref(), start);
    }

    /** The line table's locations in code index order; empty for a method without code. */
    public List<Location> allLineLocations() throws AbsentInformationException {
        if (!hasCode()) {
            return new ArrayList<>();
        }
        JDWP.Method.LineTable table = lineTable();
        // A line table with no entries counts as absent information as well.
        if (table.lines.length == 0) {
            throw new AbsentInformationException();
        }
        List<Location> locations = new ArrayList<>(table.lines.length);
        // The target's entries may come in any order; sorting gives, for example, code indexes 9,
        // 0, 5 back as locations at 0, 5, 9.
        Arrays.stream(table.lines)
                .sorted(Comparator.comparingLong(line -> line.lineCodeIndex))
                .forEach(line -> locations.add(new LocationImpl(declaringType.vm, declaringType, ref(), line.lineCodeIndex)));
        return locations;
    }

    /** The line of the nearest line table entry at or before codeIndex; -1 without line information. */
    int lineNumber(long codeIndex) {
        JDWP.Method.LineTable table;
        try {
            table = lineTable();
        } catch (AbsentInformationException e) {
            return -1;
        }
        int line = -1;
        long best = -1;
        for (JDWP.Method.LineTable.LineInfo info : table.lines) {
            if (info.lineCodeIndex <= codeIndex && info.lineCodeIndex > best) {
                best = info.lineCodeIndex;
                line = info.lineNumber;
            }
        }
        return line;
    }

    public List<String> argumentTypeNames() {
        List<String> names = new ArrayList<>();
        for (String signature : new JNITypeParser(signature()).argumentSignatures()) {
            names.add(JNITypeParser.convertSignatureToClassname(signature));
        }
        return names;
    }

    /** ClassNotLoadedException when an argument's reference type is not loaded yet. */
    public List<Type> argumentTypes() throws ClassNotLoadedException {
        List<Type> types = new ArrayList<>();
        for (String signature : new JNITypeParser(signature()).argumentSignatures()) {
            // Each parameter signature is resolved through the declaring type, which throws
            // ClassNotLoadedException when that reference type is not loaded.
            types.add(declaringType.findType(signature));
        }
        return types;
    }
}
