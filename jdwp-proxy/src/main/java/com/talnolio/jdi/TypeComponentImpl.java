/*
 * Describes one field or method from a row of its declaring type's members reply: ID, name,
 * signatures and modifier bits are fixed at construction. The static and synthetic tests read
 * those stored bits without contacting the target. Equality and hashing rest on the member ID and
 * the declaring type, so two mirrors built from separate replies for the same member compare
 * equal.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.TypeComponent;
import com.talnolio.api.jdi.VirtualMachine;

/**
 * A field or method as the declaring type's FieldsWithGeneric or MethodsWithGeneric reply
 * describes it.
 */
abstract class TypeComponentImpl implements TypeComponent {

    private static final int ACC_STATIC = 0x0008;
    private static final int ACC_SYNTHETIC = 0x1000;
    /** JDWP sets these bits for a synthetic member. */
    private static final int JDWP_SYNTHETIC = 0xf0000000;

    final ReferenceTypeImpl declaringType;
    private final long ref;
    private final String name;
    private final String signature;
    private final String genericSignature;
    private final int modifiers;

    TypeComponentImpl(ReferenceTypeImpl declaringType, long ref, String name, String signature, String genericSignature, int modifiers) {
        this.declaringType = declaringType;
        this.ref = ref;
        this.name = name;
        this.signature = signature;
        // JDWP sends an empty string when there is no generic signature; storing null lets
        // genericSignature() return it unchanged.
        this.genericSignature = genericSignature.isEmpty() ? null : genericSignature;
        this.modifiers = modifiers;
    }

    long ref() {
        return ref;
    }

    public VirtualMachine virtualMachine() {
        return declaringType.vm;
    }

    public String name() {
        return name;
    }

    public String signature() {
        return signature;
    }

    /** Null when the member has none. */
    public String genericSignature() {
        return genericSignature;
    }

    /** The modifier bits as JDWP gives them, synthetic bits included. */
    public int modifiers() {
        return modifiers;
    }

    public ReferenceType declaringType() {
        return declaringType;
    }

    public boolean isStatic() {
        return (modifiers & ACC_STATIC) != 0;
    }

    public boolean isSynthetic() {
        // True when either the class-file synthetic flag or any JDWP synthetic high bit is set.
        return (modifiers & (ACC_SYNTHETIC | JDWP_SYNTHETIC)) != 0;
    }

    @Override
    public boolean equals(Object o) {
        // Requiring the same concrete class keeps a field and a method that share an ID value from
        // being equal.
        return o != null && o.getClass() == getClass() && ((TypeComponentImpl) o).ref == ref
                && ((TypeComponentImpl) o).declaringType.equals(declaringType);
    }

    @Override
    public int hashCode() {
        // Uses the ID alone, which stays consistent with equals since equal members share it.
        return Long.hashCode(ref);
    }

    @Override
    public String toString() {
        // Uses the declaring type's own toString, e.g. "java.lang.String (id 12).length()I".
        return declaringType + "." + name + signature;
    }
}
