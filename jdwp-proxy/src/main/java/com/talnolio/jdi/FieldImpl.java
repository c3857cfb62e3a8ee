package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.Type;

/**
 * A field of a type in the target.
 */
public class FieldImpl extends TypeComponentImpl implements Field {

    FieldImpl(ReferenceTypeImpl declaringType, long ref, String name, String signature, String genericSignature, int modifiers) {
        super(declaringType, ref, name, signature, genericSignature, modifiers);
    }

    /** ClassNotLoadedException when the field's reference type is not loaded yet. */
    public Type type() throws ClassNotLoadedException {
        return declaringType.findType(signature());
    }
}
