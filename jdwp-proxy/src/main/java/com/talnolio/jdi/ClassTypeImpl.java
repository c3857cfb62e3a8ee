/*
 * Mirror of a class type that answers its superclass, interfaces and concrete methods, sets static
 * fields, and invokes static methods or constructors through JDWP ClassType commands. The
 * superclass is fetched once and kept under a separate known flag, so a null answer is cached too;
 * a class redefinition resets that flag. Both invocation kinds go through
 * ObjectReferenceImpl.invoke with a writer for the class, thread and method IDs, while the
 * arguments and options are passed to it separately.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.ClassType;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.InterfaceType;
import com.talnolio.api.jdi.InternalException;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.InvocationException;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.Value;

import java.util.List;

/**
 * A class type of the target.
 */
public class ClassTypeImpl extends ReferenceTypeImpl implements ClassType {

    /**
     * Class file modifier bit for interfaces, used to tell an interface ID apart from
     * java.lang.Object when the target gives no superclass.
     */
    private static final int ACC_INTERFACE = 0x0200;

    /**
     * Kept apart from superclass because null is a valid cached answer, as for java.lang.Object.
     */
    private volatile boolean superclassKnown;
    private volatile ClassTypeImpl superclass;

    ClassTypeImpl(VirtualMachineImpl vm, long ref) {
        super(vm, ref);
    }

    @Override
    int jdwpTypeTag() {
        return JDWP.TypeTag.CLASS;
    }

    @Override
    public void noticeRedefineClass() {
        super.noticeRedefineClass();
        // Only the flag is reset, so the next superclass() call asks the target again and
        // overwrites the old value.
        superclassKnown = false;
    }

    /**
     * Null for java.lang.Object. The ID of an interface fails with InternalException of error
     * code INVALID_CLASS (21): the target either says so itself or answers with no superclass, as
     * for Object, and then the interface modifier tells the two apart.
     */
    public ClassType superclass() {
        if (!superclassKnown) {
            // The reply's class ID becomes a ClassTypeImpl; a null result means the target named
            // no superclass.
            ClassTypeImpl result = vm.classType(vm.send(JDWP.ClassType.COMMAND_SET, JDWP.ClassType.Superclass.COMMAND,
                    ps -> ps.writeClassRef(ref())).readClassRef());
            // Example: java.lang.Object lacks bit 0x0200, so null is cached; an interface has it
            // and throws, leaving the flag unset so a later call asks again.
            if (result == null && (modifiers() & ACC_INTERFACE) != 0) {
                throw new InternalException("Not a class: " + this, JDWP.Error.INVALID_CLASS);
            }
            superclass = result;
            superclassKnown = true;
        }
        return superclass;
    }

    public List<InterfaceType> interfaces() {
        return getInterfaces();
    }

    /** The first non-abstract method with this name and signature in this class or a superclass. */
    public Method concreteMethodByName(String name, String signature) {
        // Climbs from this class through each superclass until superclass() is null; each class
        // costs one Superclass round trip the first time.
        for (ClassTypeImpl c = this; c != null; c = (ClassTypeImpl) c.superclass()) {
            for (Method m : c.methodsByName(name, signature)) {
                // Abstract matches are skipped, so an abstract redeclaration in a subclass falls
                // through to a body higher up the chain.
                if (!m.isAbstract()) {
                    return m;
                }
            }
        }
        // No class in the chain has a non-abstract method with this name and signature.
        return null;
    }

    /** Sets a static field. */
    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
        // The value is converted before sending because it is written untagged and must already
        // fit the field's signature; a mismatch throws InvalidTypeException before any packet goes
        // out.
        Value converted = vm.convert(value, field.signature());
        vm.send(JDWP.ClassType.COMMAND_SET, JDWP.ClassType.SetValues.COMMAND, ps -> {
            ps.writeClassRef(ref());
            // Count of field and value pairs that follow; exactly one here.
            ps.writeInt(1);
            // The field must be a FieldImpl from this implementation, since its raw ID is read
            // through the cast.
            ps.writeFieldRef(((FieldImpl) field).ref());
            ps.writeUntaggedValue(converted);
        });
    }

    public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
            throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        // The writer lambda supplies the class, thread and method IDs; the arguments and options
        // go to invoke separately.
        return ObjectReferenceImpl.invoke(vm, JDWP.ClassType.COMMAND_SET, JDWP.ClassType.InvokeMethod.COMMAND, ps -> {
            ps.writeClassRef(ref());
            ps.writeObjectRef(((ThreadReferenceImpl) thread).ref());
            ps.writeMethodRef(((MethodImpl) method).ref());
        }, arguments, options);
    }

    public ObjectReference newInstance(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
            throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        // Same path as invokeMethod but with the NewInstance command; the result is cast to
        // ObjectReference, since a constructor call yields the new object.
        return (ObjectReference) ObjectReferenceImpl.invoke(vm, JDWP.ClassType.COMMAND_SET, JDWP.ClassType.NewInstance.COMMAND, ps -> {
            ps.writeClassRef(ref());
            ps.writeObjectRef(((ThreadReferenceImpl) thread).ref());
            ps.writeMethodRef(((MethodImpl) method).ref());
        }, arguments, options);
    }
}
