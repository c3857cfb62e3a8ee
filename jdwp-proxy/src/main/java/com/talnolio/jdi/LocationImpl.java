package com.talnolio.jdi;

import com.talnolio.api.jdi.AbsentInformationException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.VirtualMachine;

/**
 * A code position: a type, a method ID of that type and a code index. The method is looked up
 * when asked for, so a location may name a method its type no longer has.
 */
public class LocationImpl implements Location {

    private final VirtualMachine vm;
    private final ReferenceTypeImpl declaringType;
    private final long methodRef;
    private final long codeIndex;

    LocationImpl(VirtualMachine vm, ReferenceTypeImpl declaringType, long methodRef, long codeIndex) {
        this.vm = vm;
        this.declaringType = declaringType;
        this.methodRef = methodRef;
        this.codeIndex = codeIndex;
    }

    long getRawMethodRef() {
        return methodRef;
    }

    long getRawCodeIndex() {
        return codeIndex;
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    public ReferenceType declaringType() {
        return declaringType;
    }

    /** IllegalArgumentException when the type has no method with this ID (e.g. an obsolete one). */
    public Method method() {
        return declaringType.getMethodMirror(methodRef);
    }

    /** -1 when the method has no line information. */
    public int lineNumber() {
        return ((MethodImpl) method()).lineNumber(codeIndex);
    }

    public String sourceName() throws AbsentInformationException {
        return declaringType.sourceName();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationImpl)) {
            return false;
        }
        LocationImpl other = (LocationImpl) o;
        return declaringType.equals(other.declaringType) && methodRef == other.methodRef && codeIndex == other.codeIndex;
    }

    @Override
    public int hashCode() {
        return declaringType.hashCode() * 31 + Long.hashCode(methodRef) * 17 + Long.hashCode(codeIndex);
    }

    @Override
    public String toString() {
        return declaringType + " method " + methodRef + " index " + codeIndex;
    }
}
