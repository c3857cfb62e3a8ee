/*
 * Turns JDI calls into JDWP commands and keeps one mirror per target ID. A command is written into
 * a PacketStream, given a negative packet ID and handed to the sender. The calling thread then
 * blocks on that packet until its replied flag is set, and the reply is read from the same stream.
 * Type mirrors are held strongly and object mirrors weakly, and the subclass of each is picked
 * from its JDWP tag. Primitive types and values are built locally without any command. The ID
 * sizes must come from an IDSizes reply, which can be decoded with the dummy VM first.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.BooleanValue;
import com.talnolio.api.jdi.ByteValue;
import com.talnolio.api.jdi.CharValue;
import com.talnolio.api.jdi.DoubleValue;
import com.talnolio.api.jdi.FloatValue;
import com.talnolio.api.jdi.IntegerValue;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.LongValue;
import com.talnolio.api.jdi.PrimitiveValue;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ShortValue;
import com.talnolio.api.jdi.StringReference;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.VMDisconnectedException;
import com.talnolio.api.jdi.Value;
import com.talnolio.api.jdi.VirtualMachine;
import com.talnolio.api.jdi.VoidValue;
import com.talnolio.api.jdi.request.EventRequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The target VM as the proxy sees it. It opens no connection of its own: commands go out through
 * the packet sender, and the session copies each reply into the command's own Packet and wakes
 * the waiter. Mirrors of types and objects are cached per JDWP ID.
 */
public class VirtualMachineImpl implements VirtualMachine {

    /**
     * Receives every outgoing command packet; this class never writes to a connection itself.
     */
    private final Consumer<Packet> packetSender;
    /**
     * Told about each reply once waitForTargetReply sees it marked as replied.
     */
    private final ZTPacketListener packetListener;
    /**
     * The five sizes are fixed at construction; ZTArrayReferenceInterceptor uses objectIDSize to
     * skip the array ID at the start of a command's data.
     */
    private final int fieldIDSize;
    private final int methodIDSize;
    private final int objectIDSize;
    private final int referenceTypeIDSize;
    private final int frameIDSize;

    /** Proxy-originated packets carry negative IDs, so the session routes their replies to us. */
    private final AtomicInteger lastPacketId = new AtomicInteger();
    /**
     * Keyed by reference type ID and held strongly; an entry leaves only through
     * removeReferenceType.
     */
    private final Map<Long, ReferenceTypeImpl> typesById = new ConcurrentHashMap<>();
    /** Weakly held: an object mirror is only worth keeping while someone uses it. */
    private final Map<Long, WeakReference<ObjectReferenceImpl>> objectsById = new ConcurrentHashMap<>();
    /**
     * Created lazily and guarded by the synchronized eventRequestManager().
     */
    private EventRequestManager eventRequestManager;
    /**
     * Filled by versionInfo on first use; volatile so other threads see the cached reply.
     */
    private volatile JDWP.VirtualMachine.Version version;

    /**
     * One primitive type mirror per VM, package-visible so value mirrors and primitiveType can
     * share these instances.
     */
    final BooleanTypeImpl booleanType = new BooleanTypeImpl(this);
    final ByteTypeImpl byteType = new ByteTypeImpl(this);
    final CharTypeImpl charType = new CharTypeImpl(this);
    final ShortTypeImpl shortType = new ShortTypeImpl(this);
    final IntegerTypeImpl integerType = new IntegerTypeImpl(this);
    final LongTypeImpl longType = new LongTypeImpl(this);
    final FloatTypeImpl floatType = new FloatTypeImpl(this);
    final DoubleTypeImpl doubleType = new DoubleTypeImpl(this);
    final VoidTypeImpl voidType = new VoidTypeImpl(this);
    /**
     * Shared by every mirrorOfVoid call.
     */
    private final VoidValueImpl voidValue = new VoidValueImpl(this);

    /**
     * Takes its sizes from a decoded IDSizes reply.
     */
    public VirtualMachineImpl(Consumer<Packet> packetSender, ZTPacketListener packetListener, JDWP.VirtualMachine.IDSizes idSizes) {
        this(packetSender, packetListener, idSizes.fieldIDSize, idSizes.methodIDSize, idSizes.objectIDSize,
                idSizes.referenceTypeIDSize, idSizes.frameIDSize);
    }

    private VirtualMachineImpl(Consumer<Packet> packetSender, ZTPacketListener packetListener, int fieldIDSize,
            int methodIDSize, int objectIDSize, int referenceTypeIDSize, int frameIDSize) {
        this.packetSender = packetSender;
        this.packetListener = packetListener;
        this.fieldIDSize = fieldIDSize;
        this.methodIDSize = methodIDSize;
        this.objectIDSize = objectIDSize;
        this.referenceTypeIDSize = referenceTypeIDSize;
        this.frameIDSize = frameIDSize;
    }

    /**
     * A VM that cannot send anything, with 8-byte IDs; only good for decoding the IDSizes reply.
     */
    static VirtualMachineImpl dummy() {
        // Without a sender or listener, the dummy can only decode data, not send it.
        return new VirtualMachineImpl(null, null, 8, 8, 8, 8, 8);
    }

    /**
     * Byte widths used when IDs are read from or written to packet data.
     */
    int objectIDSize() {
        return objectIDSize;
    }

    int referenceTypeIDSize() {
        return referenceTypeIDSize;
    }

    int methodIDSize() {
        return methodIDSize;
    }

    int fieldIDSize() {
        return fieldIDSize;
    }

    int frameIDSize() {
        return frameIDSize;
    }

    // ---- packets

    void sendToTarget(Packet pkt) {
        // The counter yields -1, -2 and so on, and the OR keeps the sign bit set even after it
        // wraps. For example, one step below Integer.MIN_VALUE gives 0x7FFFFFFF, which the OR
        // turns back into -1.
        pkt.id = lastPacketId.decrementAndGet() | Integer.MIN_VALUE;
        packetSender.accept(pkt);
    }

    /**
     * Synchronizing on the packet itself means the session must notify on that same object after
     * setting replied.
     */
    void waitForTargetReply(Packet pkt) {
        synchronized (pkt) {
            // The loop guards against spurious wakeups, and a reply that came before the wait
            // skips waiting altogether.
            while (!pkt.replied) {
                try {
                    pkt.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports the VM as gone, since no reply will
                    // be awaited.
                    Thread.currentThread().interrupt();
                    throw new VMDisconnectedException();
                }
            }
        }
        // Called outside the lock, so the listener never runs while holding the packet's monitor.
        packetListener.onReplyPacket(pkt);
    }

    /**
     * Sends a command whose arguments args writes and waits for the reply, which is then read from
     * the returned stream.
     */
    PacketStream sendChecked(int cmdSet, int cmd, Consumer<PacketStream> args) throws JDWPException {
        // The order matters: the arguments must be written before send, and waitForReply blocks
        // until the reply fills the stream, which is returned ready for reading.
        PacketStream ps = new PacketStream(this, cmdSet, cmd);
        args.accept(ps);
        ps.send();
        ps.waitForReply();
        return ps;
    }

    /** As sendChecked, with a JDWP error turned into the matching unchecked JDI exception. */
    PacketStream send(int cmdSet, int cmd, Consumer<PacketStream> args) {
        try {
            return sendChecked(cmdSet, cmd, args);
        } catch (JDWPException e) {
            throw e.toJDIException();
        }
    }

    // ---- mirror caches

    /** The mirror of a type whose tag (JDWP.TypeTag) is known; no command is sent. ID 0 gives null. */
    ReferenceTypeImpl referenceType(long id, int typeTag) {
        // ID 0 is the null reference, so it is answered before the cache and never stored.
        if (id == 0) {
            return null;
        }
        // The tag only decides the subclass when the ID is first seen. A later call with another
        // tag gets the cached mirror, and CLASS or any unlisted tag gives ClassTypeImpl.
        return typesById.computeIfAbsent(id, k -> {
            switch (typeTag) {
                case JDWP.TypeTag.INTERFACE:
                    return new InterfaceTypeImpl(this, id);
                case JDWP.TypeTag.ARRAY:
                    return new ArrayTypeImpl(this, id);
                default:
                    return new ClassTypeImpl(this, id);
            }
        });
    }

    /**
     * Sets the signature even when the mirror was already cached.
     */
    ReferenceTypeImpl referenceType(long id, int typeTag, String signature) {
        ReferenceTypeImpl type = referenceType(id, typeTag);
        if (type != null) {
            type.setSignature(signature);
        }
        return type;
    }

    /** Null when no mirror of the type has been made yet. */
    ReferenceTypeImpl cachedReferenceType(long id) {
        return typesById.get(id);
    }

    ClassTypeImpl classType(long id) {
        // If the ID is cached as another kind, the cast throws ClassCastException.
        return (ClassTypeImpl) referenceType(id, JDWP.TypeTag.CLASS);
    }

    InterfaceTypeImpl interfaceType(long id) {
        return (InterfaceTypeImpl) referenceType(id, JDWP.TypeTag.INTERFACE);
    }

    /** Drops the cached types with this signature, so they are made anew when next seen. */
    public void removeReferenceType(String signature) {
        // Removing through the values view removes the map entries. Types whose knownSignature is
        // null never match.
        typesById.values().removeIf(t -> signature.equals(t.knownSignature()));
    }

    /**
     * The mirror of an object whose JDWP tag is known; no command is sent. A mirror cached as a
     * plain object is replaced once a more specific tag is known. ID 0 gives null.
     */
    ObjectReferenceImpl objectMirror(long id, int tag) {
        if (id == 0) {
            return null;
        }
        ObjectReferenceImpl mirror = cachedObject(id);
        // Since && binds tighter than ||, a mirror is rebuilt when none is live, or when a
        // specific tag differs from the cached one. A cached plain mirror asked for with THREAD
        // becomes a ThreadReferenceImpl. A cached thread mirror asked for with OBJECT is kept.
        if (mirror == null || tag != TagConstants.OBJECT && mirror.jdwpTag() != tag) {
            mirror = newObjectMirror(id, tag);
            // Overwrites the old entry, so any earlier mirror of this ID is no longer handed out.
            objectsById.put(id, new WeakReference<>(mirror));
        }
        return mirror;
    }

    /** The mirror of an object of unknown tag: the target tells its type, which decides the tag. */
    ObjectReferenceImpl objectMirror(long id) {
        ObjectReferenceImpl mirror = cachedObject(id);
        // ID 0 is never stored, so it yields null here.
        if (mirror != null || id == 0) {
            return mirror;
        }
        // This temporary plain mirror exists only to ask the target for the object's type, and it
        // is not cached. The tagged call below builds the mirror that is.
        mirror = new ObjectReferenceImpl(this, id);
        ReferenceTypeImpl type = (ReferenceTypeImpl) mirror.referenceType();
        return objectMirror(id, tagOf(type));
    }

    ThreadReferenceImpl threadMirror(long id) {
        return (ThreadReferenceImpl) objectMirror(id, TagConstants.THREAD);
    }

    ThreadGroupReferenceImpl threadGroupMirror(long id) {
        return (ThreadGroupReferenceImpl) objectMirror(id, TagConstants.THREAD_GROUP);
    }

    private ObjectReferenceImpl cachedObject(long id) {
        WeakReference<ObjectReferenceImpl> ref = objectsById.get(id);
        // A cleared weak reference reads as null, the same as an absent entry, so the caller
        // rebuilds the mirror.
        return ref == null ? null : ref.get();
    }

    private ObjectReferenceImpl newObjectMirror(long id, int tag) {
        // OBJECT and any tag not listed give a plain ObjectReferenceImpl.
        switch (tag) {
            case TagConstants.ARRAY:
                return new ArrayReferenceImpl(this, id);
            case TagConstants.STRING:
                return new StringReferenceImpl(this, id);
            case TagConstants.THREAD:
                return new ThreadReferenceImpl(this, id);
            case TagConstants.THREAD_GROUP:
                return new ThreadGroupReferenceImpl(this, id);
            case TagConstants.CLASS_LOADER:
                return new ClassLoaderReferenceImpl(this, id);
            case TagConstants.CLASS_OBJECT:
                return new ClassObjectReferenceImpl(this, id);
            default:
                return new ObjectReferenceImpl(this, id);
        }
    }

    /** The JDWP tag of instances of type: arrays, or the first special class on its superclass chain. */
    private static byte tagOf(ReferenceTypeImpl type) {
        if (type instanceof ArrayTypeImpl) {
            return TagConstants.ARRAY;
        }
        // Walks up the superclass chain until superclass() returns null. For example, a class
        // extending java.lang.Thread matches nothing itself, but its superclass gives THREAD.
        for (ClassTypeImpl c = (ClassTypeImpl) type; c != null; c = (ClassTypeImpl) c.superclass()) {
            switch (c.signature()) {
                case "Ljava/lang/String;":
                    return TagConstants.STRING;
                case "Ljava/lang/Thread;":
                    return TagConstants.THREAD;
                case "Ljava/lang/ThreadGroup;":
                    return TagConstants.THREAD_GROUP;
                case "Ljava/lang/ClassLoader;":
                    return TagConstants.CLASS_LOADER;
                case "Ljava/lang/Class;":
                    return TagConstants.CLASS_OBJECT;
                default:
            }
        }
        return TagConstants.OBJECT;
    }

    /**
     * Takes the one-letter JNI signatures; 'V' and any other character throw, since void has its
     * own voidType.
     */
    PrimitiveTypeImpl primitiveType(char signature) {
        switch (signature) {
            case 'Z': return booleanType;
            case 'B': return byteType;
            case 'C': return charType;
            case 'S': return shortType;
            case 'I': return integerType;
            case 'J': return longType;
            case 'F': return floatType;
            case 'D': return doubleType;
            default: throw new IllegalArgumentException("Not a primitive type: " + signature);
        }
    }

    /** value as a variable with this type signature takes it: a primitive is converted to the type. */
    Value convert(Value value, String signature) throws InvalidTypeException {
        // A signature longer than one character is a reference type, so the value passes through
        // unchanged, null included. With one character, null or a non-primitive value throws
        // InvalidTypeException.
        if (signature.length() != 1) {
            return value;
        }
        if (!(value instanceof PrimitiveValue)) {
            throw new InvalidTypeException("Not a primitive value for type " + signature + ": " + value);
        }
        // The target type does the conversion; for example, an int value with "J" goes to
        // longType.convert.
        return primitiveType(signature.charAt(0)).convert((PrimitiveValue) value);
    }

    // ---- VirtualMachine

    public List<ReferenceType> classesByName(String className) {
        // ClassesBySignature takes a JNI signature, so the dotted name is turned into one first.
        String signature = JNITypeParser.typeNameToSignature(className);
        PacketStream ps = send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.ClassesBySignature.COMMAND,
                s -> s.writeString(signature));
        List<ReferenceType> types = new ArrayList<>();
        for (JDWP.VirtualMachine.ClassesBySignature.ClassInfo info : new JDWP.VirtualMachine.ClassesBySignature(this, ps).classes) {
            // Every entry shares the queried signature, so it is set on each mirror along with the
            // status from the reply.
            ReferenceTypeImpl type = referenceType(info.typeID, info.refTypeTag, signature);
            type.setStatus(info.status);
            types.add(type);
        }
        return types;
    }

    public List<ReferenceType> allClasses() {
        // The command takes no arguments. The signature, generic signature and status from each
        // reply entry are stored on the mirrors as they are read.
        PacketStream ps = send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.AllClassesWithGeneric.COMMAND, s -> { });
        List<ReferenceType> types = new ArrayList<>();
        for (JDWP.VirtualMachine.AllClasses.ClassInfo info : new JDWP.VirtualMachine.AllClasses(this, ps, true).classes) {
            ReferenceTypeImpl type = referenceType(info.typeID, info.refTypeTag, info.signature);
            type.setGenericSignature(info.genericSignature);
            type.setStatus(info.status);
            types.add(type);
        }
        return types;
    }

    public List<ThreadReference> allThreads() {
        PacketStream ps = send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.AllThreads.COMMAND, s -> { });
        // Copied into an ArrayList so the caller gets a list it can change.
        return new ArrayList<>(Arrays.asList(new JDWP.VirtualMachine.AllThreads(this, ps).threads));
    }

    public void suspend() {
        // Suspends the whole target. The reply has no data, but errors still arrive as JDI
        // exceptions.
        send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.Suspend.COMMAND, s -> { });
    }

    public void resume() {
        send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.Resume.COMMAND, s -> { });
    }

    /** Replaces the classes with the given class files; the types' cached metadata is dropped. */
    void redefineClasses(Map<? extends ReferenceType, byte[]> classToBytes) {
        // Per JDWP, the data is a class count, then for each class its type ID, the class file's
        // length and its bytes.
        send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.RedefineClasses.COMMAND, ps -> {
            ps.writeInt(classToBytes.size());
            for (Map.Entry<? extends ReferenceType, byte[]> e : classToBytes.entrySet()) {
                ps.writeClassRef(((ReferenceTypeImpl) e.getKey()).ref());
                ps.writeInt(e.getValue().length);
                ps.writeByteArray(e.getValue());
            }
        });
        // Reached only if the command succeeded, since send throws otherwise. Each mirror then
        // drops what it cached about the old definition.
        for (ReferenceType type : classToBytes.keySet()) {
            ((ReferenceTypeImpl) type).noticeRedefineClass();
        }
    }

    /**
     * Synchronized so that concurrent first callers share one manager.
     */
    public synchronized EventRequestManager eventRequestManager() {
        if (eventRequestManager == null) {
            eventRequestManager = new EventRequestManagerImpl(this);
        }
        return eventRequestManager;
    }

    private JDWP.VirtualMachine.Version versionInfo() {
        // Two threads calling at once may each send the Version command; either reply is kept.
        if (version == null) {
            version = new JDWP.VirtualMachine.Version(this,
                    send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.Version.COMMAND, s -> { }));
        }
        return version;
    }

    public String name() {
        return versionInfo().vmName;
    }

    String version() {
        return versionInfo().vmVersion;
    }

    String description() {
        return versionInfo().description;
    }

    /**
     * The primitive mirrors are made locally; no command is sent, and each call returns a new
     * object.
     */
    public BooleanValue mirrorOf(boolean value) {
        return new BooleanValueImpl(this, value);
    }

    public ByteValue mirrorOf(byte value) {
        return new ByteValueImpl(this, value);
    }

    public CharValue mirrorOf(char value) {
        return new CharValueImpl(this, value);
    }

    ShortValue mirrorOf(short value) {
        return new ShortValueImpl(this, value);
    }

    public IntegerValue mirrorOf(int value) {
        return new IntegerValueImpl(this, value);
    }

    public LongValue mirrorOf(long value) {
        return new LongValueImpl(this, value);
    }

    public FloatValue mirrorOf(float value) {
        return new FloatValueImpl(this, value);
    }

    public DoubleValue mirrorOf(double value) {
        return new DoubleValueImpl(this, value);
    }

    /** A new string in the target; it may be collected unless its collection is disabled. */
    public StringReference mirrorOf(String value) {
        PacketStream ps = send(JDWP.VirtualMachine.COMMAND_SET, JDWP.VirtualMachine.CreateString.COMMAND,
                s -> s.writeString(value));
        // The reply holds the new string's ID. The STRING tag replaces any cached mirror of that
        // ID that has another tag.
        return (StringReference) objectMirror(ps.readObjectRef(), TagConstants.STRING);
    }

    public VoidValue mirrorOfVoid() {
        // The same instance is returned on every call.
        return voidValue;
    }
}
