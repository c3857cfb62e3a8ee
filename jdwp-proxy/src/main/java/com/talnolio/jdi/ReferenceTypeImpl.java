package com.talnolio.jdi;

import com.talnolio.api.jdi.AbsentInformationException;
import com.talnolio.api.jdi.ClassLoaderReference;
import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.ClassNotPreparedException;
import com.talnolio.api.jdi.ClassObjectReference;
import com.talnolio.api.jdi.Field;
import com.talnolio.api.jdi.InterfaceType;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.Type;
import com.talnolio.api.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A class, interface or array type of the target. Its metadata is fetched when first asked for
 * and kept until noticeRedefineClass(); only the signature, which a redefinition cannot change,
 * stays.
 */
public abstract class ReferenceTypeImpl implements ReferenceType {

    final VirtualMachineImpl vm;
    private final long ref;
    private volatile String signature;
    /** As JDWP gives it: "" when the type has no generic signature; null when not fetched. */
    private volatile String genericSignature;
    private volatile int modifiers = -1;
    private volatile int status;
    private volatile List<Field> fields;
    private volatile List<Method> methods;
    private volatile List<InterfaceType> interfaces;
    private volatile boolean classLoaderKnown;
    private volatile ClassLoaderReference classLoader;
    private volatile ClassObjectReference classObject;
    private volatile String sourceName;

    ReferenceTypeImpl(VirtualMachineImpl vm, long ref) {
        this.vm = vm;
        this.ref = ref;
    }

    long ref() {
        return ref;
    }

    /** The JDWP.TypeTag of this kind of type. */
    abstract int jdwpTypeTag();

    /** Sends a ReferenceType command whose only argument is this type. */
    private PacketStream send(int cmd) {
        return vm.send(JDWP.ReferenceType.COMMAND_SET, cmd, ps -> ps.writeClassRef(ref));
    }

    private PacketStream sendChecked(int cmd) throws JDWPException {
        return vm.sendChecked(JDWP.ReferenceType.COMMAND_SET, cmd, ps -> ps.writeClassRef(ref));
    }

    /** Drops the cached metadata, so it is read again from the redefined class. */
    public void noticeRedefineClass() {
        genericSignature = null;
        modifiers = -1;
        fields = null;
        methods = null;
        interfaces = null;
        classLoaderKnown = false;
        classObject = null;
        sourceName = null;
    }

    void setSignature(String signature) {
        this.signature = signature;
    }

    void setGenericSignature(String genericSignature) {
        this.genericSignature = genericSignature;
    }

    /** The signature if known already, without asking the target. */
    String knownSignature() {
        return signature;
    }

    void setStatus(int status) {
        this.status = status;
    }

    /** The JDWP class status bits; read from the target when not known yet. */
    int rawStatus() {
        if (status == 0) {
            status = send(JDWP.ReferenceType.Status.COMMAND).readInt();
        }
        return status;
    }

    public boolean isPrepared() {
        if ((status & JDWP.ClassStatus.PREPARED) == 0) {
            status = send(JDWP.ReferenceType.Status.COMMAND).readInt();
        }
        return (status & JDWP.ClassStatus.PREPARED) != 0;
    }

    private void fetchSignatures() {
        PacketStream ps = send(JDWP.ReferenceType.SignatureWithGeneric.COMMAND);
        signature = ps.readString();
        genericSignature = ps.readString();
    }

    public String signature() {
        if (signature == null) {
            fetchSignatures();
        }
        return signature;
    }

    public String genericSignature() {
        if (genericSignature == null) {
            fetchSignatures();
        }
        return genericSignature.isEmpty() ? null : genericSignature;
    }

    public String name() {
        return JNITypeParser.convertSignatureToClassname(signature());
    }

    int modifiers() {
        if (modifiers == -1) {
            modifiers = send(JDWP.ReferenceType.Modifiers.COMMAND).readInt();
        }
        return modifiers;
    }

    public ClassLoaderReference classLoader() {
        if (!classLoaderKnown) {
            classLoader = send(JDWP.ReferenceType.ClassLoader.COMMAND).readClassLoaderReference();
            classLoaderKnown = true;
        }
        return classLoader;
    }

    public ClassObjectReference classObject() {
        if (classObject == null) {
            classObject = send(JDWP.ReferenceType.ClassObject.COMMAND).readClassObjectReference();
        }
        return classObject;
    }

    /** The interfaces this type directly implements or extends. */
    List<InterfaceType> getInterfaces() {
        if (interfaces == null) {
            PacketStream ps = send(JDWP.ReferenceType.Interfaces.COMMAND);
            List<InterfaceType> list = new ArrayList<>();
            for (int i = ps.readInt(); i > 0; i--) {
                list.add((InterfaceType) vm.referenceType(ps.readClassRef(), JDWP.TypeTag.INTERFACE));
            }
            interfaces = list;
        }
        return interfaces;
    }

    /** The fields declared in this type. */
    public List<Field> fields() {
        if (fields == null) {
            List<Field> list = new ArrayList<>();
            readMembers(JDWP.ReferenceType.FieldsWithGeneric.COMMAND,
                    ps -> list.add(new FieldImpl(this, ps.readFieldRef(), ps.readString(), ps.readString(), ps.readString(), ps.readInt())));
            fields = list;
        }
        return fields;
    }

    /** The methods declared in this type. */
    public List<Method> methods() {
        if (methods == null) {
            List<Method> list = new ArrayList<>();
            readMembers(JDWP.ReferenceType.MethodsWithGeneric.COMMAND,
                    ps -> list.add(new MethodImpl(this, ps.readMethodRef(), ps.readString(), ps.readString(), ps.readString(), ps.readInt())));
            methods = list;
        }
        return methods;
    }

    private void readMembers(int cmd, Consumer<PacketStream> readMember) {
        try {
            PacketStream ps = sendChecked(cmd);
            for (int i = ps.readInt(); i > 0; i--) {
                readMember.accept(ps);
            }
        } catch (JDWPException e) {
            if (e.errorCode == JDWP.Error.CLASS_NOT_PREPARED) {
                throw new ClassNotPreparedException(name());
            }
            throw e.toJDIException();
        }
    }

    /** The field declared in this type with this name, or null. */
    public Field fieldByName(String fieldName) {
        for (Field f : fields()) {
            if (f.name().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    /** The methods declared in this type with this name. */
    public List<Method> methodsByName(String name) {
        return methodsByName(name, null);
    }

    /** The methods declared in this type with this name and, unless null, this signature. */
    public List<Method> methodsByName(String name, String signature) {
        List<Method> result = new ArrayList<>();
        for (Method m : methods()) {
            if (m.name().equals(name) && (signature == null || m.signature().equals(signature))) {
                result.add(m);
            }
        }
        return result;
    }

    /** The method declared here with this ID; IllegalArgumentException if there is none. */
    Method getMethodMirror(long methodRef) {
        for (Method m : methods()) {
            if (((MethodImpl) m).ref() == methodRef) {
                return m;
            }
        }
        throw new IllegalArgumentException("Method " + methodRef + " not found in " + this);
    }

    /** The field declared here with this ID; IllegalArgumentException if there is none. */
    Field getFieldMirror(long fieldRef) {
        for (Field f : fields()) {
            if (((FieldImpl) f).ref() == fieldRef) {
                return f;
            }
        }
        throw new IllegalArgumentException("Field " + fieldRef + " not found in " + this);
    }

    /**
     * For each method that has code on this line, the location with the lowest code index there.
     */
    public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
        List<Location> result = new ArrayList<>();
        boolean anyLineInfo = false;
        for (Method m : methods()) {
            List<Location> lines;
            try {
                lines = m.allLineLocations();
            } catch (AbsentInformationException e) {
                continue;
            }
            anyLineInfo = true;
            for (Location loc : lines) {
                if (loc.lineNumber() == lineNumber) {
                    result.add(loc);
                    break;
                }
            }
        }
        if (!anyLineInfo) {
            throw new AbsentInformationException();
        }
        return result;
    }

    String sourceName() throws AbsentInformationException {
        if (sourceName == null) {
            sourceName = readString(JDWP.ReferenceType.SourceFile.COMMAND);
        }
        return sourceName;
    }

    String sourceDebugExtension() throws AbsentInformationException {
        return readString(JDWP.ReferenceType.SourceDebugExtension.COMMAND);
    }

    private String readString(int cmd) throws AbsentInformationException {
        try {
            return sendChecked(cmd).readString();
        } catch (JDWPException e) {
            if (e.errorCode == JDWP.Error.ABSENT_INFORMATION) {
                throw new AbsentInformationException();
            }
            throw e.toJDIException();
        }
    }

    /**
     * The type with this signature as this type sees it: a primitive type, or a loaded reference
     * type, preferably one of this type's class loader.
     */
    Type findType(String signature) throws ClassNotLoadedException {
        if (signature.length() == 1) {
            return vm.primitiveType(signature.charAt(0));
        }
        List<ReferenceType> candidates = vm.classesByName(JNITypeParser.convertSignatureToClassname(signature));
        if (candidates.isEmpty()) {
            throw new ClassNotLoadedException(JNITypeParser.convertSignatureToClassname(signature));
        }
        if (candidates.size() > 1) {
            ClassLoaderReference loader = classLoader();
            for (ReferenceType candidate : candidates) {
                if (Objects.equals(loader, candidate.classLoader())) {
                    return candidate;
                }
            }
        }
        return candidates.get(0);
    }

    public VirtualMachine virtualMachine() {
        return vm;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReferenceTypeImpl && ((ReferenceTypeImpl) o).ref == ref && ((ReferenceTypeImpl) o).vm == vm;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ref);
    }

    @Override
    public String toString() {
        String sig = signature;
        return (sig != null ? JNITypeParser.convertSignatureToClassname(sig) : "type") + " (id " + ref + ")";
    }
}
