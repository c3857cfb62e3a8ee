/*
 * Describes the JDWP wire protocol for the proxy. Each command set is a nested class holding its
 * COMMAND_SET number, and each command is a class inside it holding its COMMAND number.
 * resolveCommandClass turns a (command set, command) pair from a packet header into the matching
 * class, through a table that CommandClasses builds once by reflection over those constants. Reply
 * and event classes decode themselves in their constructors, reading from a PacketStream strictly
 * in wire order, so the statement order in each constructor is the packet layout.
 * EventRequest.Set.Modifier goes the other way and writes a kind byte and a body into a
 * PacketStream.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.InternalException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * The JDWP protocol of JDK 17: a nested class per command set (COMMAND_SET) and per command
 * (COMMAND), decoders for the replies and events the proxy reads, and the protocol's constants.
 */
class JDWP {

    /**
     * The nested class of the command (cmdSet, cmd), e.g. JDWP$ClassType$InvokeMethod; JDWP itself
     * for an unknown command.
     */
    static Class<?> resolveCommandClass(int cmdSet, int cmd) {
        // Reading BY_KEY triggers the static initializer of CommandClasses on the first call, so
        // the table exists before any lookup. Example: ClassType.InvokeMethod has set 3 and
        // command 3, so the key is 3 << 8 | 3 = 771, which maps to JDWP$ClassType$InvokeMethod.
        // The pair (8, 1) finds no entry because Field declares no commands, so JDWP.class comes
        // back.
        return CommandClasses.BY_KEY.getOrDefault(commandKey(cmdSet, cmd), JDWP.class);
    }

    private static int commandKey(int cmdSet, int cmd) {
        // Packs the set into bits 8 to 15 and the command into bits 0 to 7. The masks keep only
        // the low byte of each, so two pairs that differ only above bit 7 share a key. Every
        // COMMAND_SET and COMMAND in this file is at most 100, so all fit. Example:
        // Event.Composite gives 64 << 8 | 100 = 16484.
        return (cmdSet & 0xFF) << 8 | (cmd & 0xFF);
    }

    /** Built once, on first use, from the COMMAND_SET and COMMAND constants of the nested classes. */
    private static class CommandClasses {
        /**
         * Only the static initializer below fills this map. The JVM runs that initializer once
         * under its class initialization lock, so any thread reading BY_KEY afterwards sees every
         * entry without further locking. No code in this file writes to the map after that.
         */
        static final Map<Integer, Class<?>> BY_KEY = new HashMap<>();

        static {
            // The scan goes only one level below each command set. Member classes of JDWP without
            // a COMMAND_SET field (EventKind, Error, CommandClasses itself and the other constant
            // holders) are skipped. Inside a set, only classes with a COMMAND field are
            // registered, so the Cmd holders and deeper classes such as Set.Modifier,
            // Composite.Events or ClassInfo never become keys.
            for (Class<?> set : JDWP.class.getDeclaredClasses()) {
                Integer cmdSet = constant(set, "COMMAND_SET");
                if (cmdSet != null) {
                    for (Class<?> command : set.getDeclaredClasses()) {
                        Integer cmd = constant(command, "COMMAND");
                        if (cmd != null) {
                            // No two command classes in one set share a COMMAND, so put never
                            // replaces an earlier entry. With a duplicate, whichever class
                            // reflection listed last would win, since getDeclaredClasses promises
                            // no order.
                            BY_KEY.put(commandKey(cmdSet, cmd), command);
                        }
                    }
                }
            }
        }

        /**
         * Reads a static int constant by name through reflection. This works on the
         * package-private fields because this class sits in the same package as the classes it
         * reads.
         */
        private static Integer constant(Class<?> c, String name) {
            try {
                // getInt(null) requires a static field whose type widens to int. A non-static
                // field would throw NullPointerException and a long or reference field
                // IllegalArgumentException; neither is caught here, and either would fail the
                // initialization of CommandClasses.
                return c.getDeclaredField(name).getInt(null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // null tells the scan that the class is not a command set or a command; for the
                // constant holders, a missing field is the normal case.
                return null;
            }
        }
    }

    static class VirtualMachine {
        /**
         * Commands of this set get keys 1 << 8 | COMMAND, from 257 for Version up to 278 for
         * AllModules.
         */
        static final int COMMAND_SET = 1;

        /** Reply: the target's description, JDWP version, VM version and VM name. */
        static class Version {
            static final int COMMAND = 1;
            final String description;
            final int jdwpMajor;
            final int jdwpMinor;
            final String vmVersion;
            final String vmName;

            /**
             * Reads the reply in its wire order: description string, major and minor JDWP version
             * ints, then the VM version and VM name strings. Reordering these statements would
             * misread every field after the first swap.
             */
            Version(VirtualMachineImpl vm, PacketStream ps) {
                description = ps.readString();
                jdwpMajor = ps.readInt();
                jdwpMinor = ps.readInt();
                vmVersion = ps.readString();
                vmName = ps.readString();
            }
        }

        /** Reply: the loaded types with the requested signature. */
        static class ClassesBySignature {
            static final int COMMAND = 2;
            final ClassInfo[] classes;

            ClassesBySignature(VirtualMachineImpl vm, PacketStream ps) {
                // The leading int is the entry count. The array is sized from it and each
                // ClassInfo then consumes one entry, so a count of 0 gives an empty array and
                // reads nothing more.
                classes = new ClassInfo[ps.readInt()];
                for (int i = 0; i < classes.length; i++) {
                    classes[i] = new ClassInfo(vm, ps);
                }
            }

            static class ClassInfo {
                final byte refTypeTag;
                final long typeID;
                final int status;

                /**
                 * Each entry is a type tag byte (a TypeTag value), the reference type ID, then the
                 * ClassStatus bit set.
                 */
                ClassInfo(VirtualMachineImpl vm, PacketStream ps) {
                    refTypeTag = ps.readByte();
                    typeID = ps.readClassRef();
                    status = ps.readInt();
                }
            }
        }

        /** Reply: all loaded types; that of AllClassesWithGeneric also has generic signatures. */
        static class AllClasses {
            static final int COMMAND = 3;
            final ClassInfo[] classes;

            /**
             * withGeneric must match the reply being decoded. True reads a second string per
             * entry; false leaves genericSignature null and reads none. A mismatch shifts every
             * later field by one string.
             */
            AllClasses(VirtualMachineImpl vm, PacketStream ps, boolean withGeneric) {
                classes = new ClassInfo[ps.readInt()];
                for (int i = 0; i < classes.length; i++) {
                    classes[i] = new ClassInfo(vm, ps, withGeneric);
                }
            }

            static class ClassInfo {
                final byte refTypeTag;
                final long typeID;
                /** Not final: the proxy renames reloaded versions before re-encoding the reply. */
                String signature;
                final String genericSignature;
                final int status;

                ClassInfo(VirtualMachineImpl vm, PacketStream ps, boolean withGeneric) {
                    refTypeTag = ps.readByte();
                    typeID = ps.readClassRef();
                    signature = ps.readString();
                    // The generic signature sits between the plain signature and the status, so
                    // this conditional read has to stay in this position.
                    genericSignature = withGeneric ? ps.readString() : null;
                    status = ps.readInt();
                }
            }
        }

        /** Reply: all live threads. */
        static class AllThreads {
            static final int COMMAND = 4;
            final ThreadReferenceImpl[] threads;

            /**
             * A count first, then that many thread IDs, each turned into a ThreadReferenceImpl by
             * the stream.
             */
            AllThreads(VirtualMachineImpl vm, PacketStream ps) {
                threads = new ThreadReferenceImpl[ps.readInt()];
                for (int i = 0; i < threads.length; i++) {
                    threads[i] = ps.readThreadReference();
                }
            }
        }

        /**
         * Classes that hold only a COMMAND number exist so that resolveCommandClass can name the
         * command; they decode no reply.
         */
        static class TopLevelThreadGroups { static final int COMMAND = 5; }
        static class Dispose { static final int COMMAND = 6; }

        /** Reply: the byte widths of the target's IDs. */
        static class IDSizes {
            static final int COMMAND = 7;
            final int fieldIDSize;
            final int methodIDSize;
            final int objectIDSize;
            final int referenceTypeIDSize;
            final int frameIDSize;

            /**
             * Five ints in fixed order: the field, method, object, reference type and frame ID
             * widths in bytes.
             */
            IDSizes(VirtualMachineImpl vm, PacketStream ps) {
                fieldIDSize = ps.readInt();
                methodIDSize = ps.readInt();
                objectIDSize = ps.readInt();
                referenceTypeIDSize = ps.readInt();
                frameIDSize = ps.readInt();
            }

            @Override
            public String toString() {
                // Example output for a target using 8-byte IDs throughout: field 8, method 8,
                // object 8, referenceType 8, frame 8.
                return "field " + fieldIDSize + ", method " + methodIDSize + ", object " + objectIDSize
                        + ", referenceType " + referenceTypeIDSize + ", frame " + frameIDSize;
            }
        }

        static class Suspend { static final int COMMAND = 8; }
        static class Resume { static final int COMMAND = 9; }
        static class Exit { static final int COMMAND = 10; }
        static class CreateString { static final int COMMAND = 11; }
        static class Capabilities { static final int COMMAND = 12; }
        static class ClassPaths { static final int COMMAND = 13; }
        static class DisposeObjects { static final int COMMAND = 14; }
        static class HoldEvents { static final int COMMAND = 15; }
        static class ReleaseEvents { static final int COMMAND = 16; }
        static class CapabilitiesNew { static final int COMMAND = 17; }
        static class RedefineClasses { static final int COMMAND = 18; }
        static class SetDefaultStratum { static final int COMMAND = 19; }
        static class AllClassesWithGeneric { static final int COMMAND = 20; }
        static class InstanceCounts { static final int COMMAND = 21; }
        static class AllModules { static final int COMMAND = 22; }
    }

    static class ReferenceType {
        static final int COMMAND_SET = 2;

        /** Command numbers used as switch labels. */
        static class Cmd {
            /**
             * These values must stay equal to the COMMAND of the same-named classes below
             * (Signature 1, Modifiers 3, up to MethodsWithGeneric 15); nothing in the code ties
             * the two together. Cmd has no COMMAND field, so the reflection scan skips it.
             */
            static final int Signature = 1;
            static final int Modifiers = 3;
            static final int GetValues = 6;
            static final int NestedTypes = 8;
            static final int Interfaces = 10;
            static final int ClassObject = 11;
            static final int SourceDebugExtension = 12;
            static final int SignatureWithGeneric = 13;
            static final int FieldsWithGeneric = 14;
            static final int MethodsWithGeneric = 15;
        }

        /** Reply: the type's JNI signature. */
        static class Signature {
            static final int COMMAND = 1;
            final String signature;

            /**
             * The reply holds just this one string.
             */
            Signature(VirtualMachineImpl vm, PacketStream ps) {
                signature = ps.readString();
            }
        }

        /**
         * Inside ReferenceType this name hides java.lang.ClassLoader.
         */
        static class ClassLoader { static final int COMMAND = 2; }
        static class Modifiers { static final int COMMAND = 3; }
        static class Fields { static final int COMMAND = 4; }
        static class Methods { static final int COMMAND = 5; }
        static class GetValues { static final int COMMAND = 6; }
        static class SourceFile { static final int COMMAND = 7; }
        static class NestedTypes { static final int COMMAND = 8; }
        static class Status { static final int COMMAND = 9; }
        static class Interfaces { static final int COMMAND = 10; }
        static class ClassObject { static final int COMMAND = 11; }
        static class SourceDebugExtension { static final int COMMAND = 12; }
        static class SignatureWithGeneric { static final int COMMAND = 13; }
        static class FieldsWithGeneric { static final int COMMAND = 14; }
        static class MethodsWithGeneric { static final int COMMAND = 15; }
        static class Instances { static final int COMMAND = 16; }
        static class ClassFileVersion { static final int COMMAND = 17; }
        static class ConstantPool { static final int COMMAND = 18; }
        static class Module { static final int COMMAND = 19; }
    }

    static class ClassType {
        static final int COMMAND_SET = 3;

        static class Superclass { static final int COMMAND = 1; }
        static class SetValues { static final int COMMAND = 2; }
        static class InvokeMethod { static final int COMMAND = 3; }
        static class NewInstance { static final int COMMAND = 4; }
    }

    static class ArrayType {
        static final int COMMAND_SET = 4;

        static class NewInstance { static final int COMMAND = 1; }
    }

    static class InterfaceType {
        static final int COMMAND_SET = 5;

        static class InvokeMethod { static final int COMMAND = 1; }
    }

    static class Method {
        static final int COMMAND_SET = 6;

        /** Reply: the method's code index range and its line number table. */
        static class LineTable {
            static final int COMMAND = 1;
            final long start;
            final long end;
            final LineInfo[] lines;

            /**
             * start and end bound the method's code indexes. Then come the entry count and that
             * many entries, each read by LineInfo. An empty table gives a zero-length lines array.
             */
            LineTable(VirtualMachineImpl vm, PacketStream ps) {
                start = ps.readLong();
                end = ps.readLong();
                lines = new LineInfo[ps.readInt()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = new LineInfo(vm, ps);
                }
            }

            static class LineInfo {
                final long lineCodeIndex;
                final int lineNumber;

                LineInfo(VirtualMachineImpl vm, PacketStream ps) {
                    // The code index is read as a long before the line number int.
                    lineCodeIndex = ps.readLong();
                    lineNumber = ps.readInt();
                }
            }
        }

        static class VariableTable { static final int COMMAND = 2; }
        static class Bytecodes { static final int COMMAND = 3; }
        static class IsObsolete { static final int COMMAND = 4; }
        static class VariableTableWithGeneric { static final int COMMAND = 5; }
    }

    /** No commands. */
    static class Field {
        /**
         * With no command classes, no key for set 8 is registered, so resolveCommandClass(8,
         * anything) returns JDWP.class.
         */
        static final int COMMAND_SET = 8;
    }

    static class ObjectReference {
        static final int COMMAND_SET = 9;

        /**
         * Inside ObjectReference this name means this command class, not the outer
         * JDWP.ReferenceType command set.
         */
        static class ReferenceType { static final int COMMAND = 1; }
        static class GetValues { static final int COMMAND = 2; }
        static class SetValues { static final int COMMAND = 3; }
        static class MonitorInfo { static final int COMMAND = 5; }
        static class InvokeMethod { static final int COMMAND = 6; }
        static class DisableCollection { static final int COMMAND = 7; }
        static class EnableCollection { static final int COMMAND = 8; }
        static class IsCollected { static final int COMMAND = 9; }
        static class ReferringObjects { static final int COMMAND = 10; }
    }

    static class StringReference {
        static final int COMMAND_SET = 10;

        /**
         * Inside StringReference this name hides the imported Value interface; code elsewhere in
         * JDWP still gets the import.
         */
        static class Value { static final int COMMAND = 1; }
    }

    static class ThreadReference {
        static final int COMMAND_SET = 11;

        static class Name { static final int COMMAND = 1; }
        static class Suspend { static final int COMMAND = 2; }
        static class Resume { static final int COMMAND = 3; }
        static class Status { static final int COMMAND = 4; }
        /**
         * Inside ThreadReference this name hides java.lang.ThreadGroup.
         */
        static class ThreadGroup { static final int COMMAND = 5; }
        static class Frames { static final int COMMAND = 6; }
        static class FrameCount { static final int COMMAND = 7; }
        static class OwnedMonitors { static final int COMMAND = 8; }
        static class CurrentContendedMonitor { static final int COMMAND = 9; }
        static class Stop { static final int COMMAND = 10; }
        static class Interrupt { static final int COMMAND = 11; }
        static class SuspendCount { static final int COMMAND = 12; }
        static class OwnedMonitorsStackDepthInfo { static final int COMMAND = 13; }
        static class ForceEarlyReturn { static final int COMMAND = 14; }
    }

    static class ThreadGroupReference {
        static final int COMMAND_SET = 12;

        /** Command numbers used as switch labels. */
        static class Cmd {
            /**
             * Must stay equal to Children.COMMAND below.
             */
            static final int Children = 3;
        }

        static class Name { static final int COMMAND = 1; }
        static class Parent { static final int COMMAND = 2; }

        /** Reply: the group's live threads, then its child groups. */
        static class Children {
            static final int COMMAND = 3;
            final ThreadReferenceImpl[] childThreads;
            final ThreadGroupReferenceImpl[] childGroups;

            /**
             * Two counted lists back to back: the thread count and all thread IDs must be consumed
             * before the group count is read. Either list may be empty.
             */
            Children(VirtualMachineImpl vm, PacketStream ps) {
                childThreads = new ThreadReferenceImpl[ps.readInt()];
                for (int i = 0; i < childThreads.length; i++) {
                    childThreads[i] = ps.readThreadReference();
                }
                childGroups = new ThreadGroupReferenceImpl[ps.readInt()];
                for (int i = 0; i < childGroups.length; i++) {
                    childGroups[i] = ps.readThreadGroupReference();
                }
            }
        }
    }

    static class ArrayReference {
        static final int COMMAND_SET = 13;

        static class Length { static final int COMMAND = 1; }
        static class GetValues { static final int COMMAND = 2; }
        static class SetValues { static final int COMMAND = 3; }
    }

    static class ClassLoaderReference {
        static final int COMMAND_SET = 14;

        static class VisibleClasses { static final int COMMAND = 1; }
    }

    static class EventRequest {
        static final int COMMAND_SET = 15;

        /**
         * Command: event kind, suspend policy, modifiers. Reply: the new request's id, which is
         * what this class decodes.
         */
        static class Set {
            static final int COMMAND = 1;
            final int requestID;

            /**
             * The reply holds only the new request's id int.
             */
            Set(VirtualMachineImpl vm, PacketStream ps) {
                requestID = ps.readInt();
            }

            /** One modifier (filter) of a Set command: its kind byte and its body. */
            static class Modifier {
                final byte modKind;
                final ModifierCommon aModifierCommon;

                /**
                 * The kind byte is stored as given and not derived from the body, so the caller
                 * must pair them. LocationOnly.create, for instance, passes ModKind.LOCATION_ONLY
                 * (7) with a LocationOnly body.
                 */
                Modifier(byte modKind, ModifierCommon aModifierCommon) {
                    this.modKind = modKind;
                    this.aModifierCommon = aModifierCommon;
                }

                /** Kind byte, then body, as in the Set command. */
                void write(PacketStream ps) {
                    // The kind byte goes first because it tells the target how to parse the body.
                    // A PlatformThreadsOnly body writes nothing, so that modifier is one byte
                    // long.
                    ps.writeByte(modKind);
                    aModifierCommon.write(ps);
                }

                /** The body of a modifier. */
                static abstract class ModifierCommon {
                    /**
                     * Writes only the body; the kind byte is written by Modifier.write.
                     */
                    abstract void write(PacketStream ps);
                }

                static class Count extends ModifierCommon {
                    final int count;

                    Count(int count) {
                        this.count = count;
                    }

                    void write(PacketStream ps) {
                        // The body is the single count int.
                        ps.writeInt(count);
                    }
                }

                static class Conditional extends ModifierCommon {
                    final int exprID;

                    Conditional(int exprID) {
                        this.exprID = exprID;
                    }

                    void write(PacketStream ps) {
                        ps.writeInt(exprID);
                    }
                }

                static class ThreadOnly extends ModifierCommon {
                    final ThreadReferenceImpl thread;

                    ThreadOnly(ThreadReferenceImpl thread) {
                        this.thread = thread;
                    }

                    void write(PacketStream ps) {
                        // Writes the thread's object ID from ref(). A null thread fails here with
                        // NullPointerException when the command is encoded, not when the modifier
                        // is built.
                        ps.writeObjectRef(thread.ref());
                    }
                }

                static class ClassOnly extends ModifierCommon {
                    final ReferenceTypeImpl clazz;

                    ClassOnly(ReferenceTypeImpl clazz) {
                        this.clazz = clazz;
                    }

                    void write(PacketStream ps) {
                        // Writes the reference type ID of the class; as with ThreadOnly, clazz
                        // must be non-null by encoding time.
                        ps.writeClassRef(clazz.ref());
                    }
                }

                static class ClassMatch extends ModifierCommon {
                    final String classPattern;

                    ClassMatch(String classPattern) {
                        this.classPattern = classPattern;
                    }

                    void write(PacketStream ps) {
                        // Writes the pattern string unchanged; this class does not check its form.
                        ps.writeString(classPattern);
                    }
                }

                static class ClassExclude extends ModifierCommon {
                    final String classPattern;

                    ClassExclude(String classPattern) {
                        this.classPattern = classPattern;
                    }

                    void write(PacketStream ps) {
                        // Same encoding as ClassMatch; only the kind byte carried by Modifier
                        // tells the two apart.
                        ps.writeString(classPattern);
                    }
                }

                static class LocationOnly extends ModifierCommon {
                    final Location loc;

                    LocationOnly(Location loc) {
                        this.loc = loc;
                    }

                    /**
                     * Builds the whole Modifier with the matching kind byte, so callers of this
                     * factory cannot pair a LocationOnly body with the wrong kind. The (byte) cast
                     * keeps 7 unchanged.
                     */
                    static Modifier create(Location loc) {
                        return new Modifier((byte) ModKind.LOCATION_ONLY, new LocationOnly(loc));
                    }

                    void write(PacketStream ps) {
                        // How the location is laid out is decided entirely by
                        // PacketStream.writeLocation.
                        ps.writeLocation(loc);
                    }
                }

                /** A null exception type means any exception (type ID 0 on the wire). */
                static class ExceptionOnly extends ModifierCommon {
                    final ReferenceTypeImpl exceptionOrNull;
                    final boolean caught;
                    final boolean uncaught;

                    ExceptionOnly(ReferenceTypeImpl exceptionOrNull, boolean caught, boolean uncaught) {
                        this.exceptionOrNull = exceptionOrNull;
                        this.caught = caught;
                        this.uncaught = uncaught;
                    }

                    void write(PacketStream ps) {
                        // Example: exceptionOrNull null, caught true and uncaught false write type
                        // ID 0, then true, then false.
                        ps.writeClassRef(exceptionOrNull == null ? 0 : exceptionOrNull.ref());
                        ps.writeBoolean(caught);
                        ps.writeBoolean(uncaught);
                    }
                }

                static class FieldOnly extends ModifierCommon {
                    final ReferenceTypeImpl declaring;
                    final long fieldID;

                    FieldOnly(ReferenceTypeImpl declaring, long fieldID) {
                        this.declaring = declaring;
                        this.fieldID = fieldID;
                    }

                    void write(PacketStream ps) {
                        // The declaring type comes first, then the field ID; together the pair
                        // names one field.
                        ps.writeClassRef(declaring.ref());
                        ps.writeFieldRef(fieldID);
                    }
                }

                /** size and depth are JDWP values: size MIN 0, LINE 1; depth INTO 0, OVER 1, OUT 2. */
                static class Step extends ModifierCommon {
                    final ThreadReferenceImpl thread;
                    final int size;
                    final int depth;

                    Step(ThreadReferenceImpl thread, int size, int depth) {
                        this.thread = thread;
                        this.size = size;
                        this.depth = depth;
                    }

                    void write(PacketStream ps) {
                        // Thread, then size, then depth, with the ints passed through unchecked.
                        // For a line-sized step over, size 1 and depth 1 are written.
                        ps.writeObjectRef(thread.ref());
                        ps.writeInt(size);
                        ps.writeInt(depth);
                    }
                }

                static class InstanceOnly extends ModifierCommon {
                    final ObjectReferenceImpl instance;

                    InstanceOnly(ObjectReferenceImpl instance) {
                        this.instance = instance;
                    }

                    void write(PacketStream ps) {
                        // Writes the object ID of the instance.
                        ps.writeObjectRef(instance.ref());
                    }
                }

                static class SourceNameMatch extends ModifierCommon {
                    final String sourceNamePattern;

                    SourceNameMatch(String sourceNamePattern) {
                        this.sourceNamePattern = sourceNamePattern;
                    }

                    void write(PacketStream ps) {
                        // Writes the source name pattern string unchanged.
                        ps.writeString(sourceNamePattern);
                    }
                }

                /** No body. */
                static class PlatformThreadsOnly extends ModifierCommon {
                    /**
                     * Writes nothing, so only the kind byte 13 reaches the stream.
                     */
                    void write(PacketStream ps) {
                    }
                }
            }
        }

        static class Clear { static final int COMMAND = 2; }
        static class ClearAllBreakpoints { static final int COMMAND = 3; }
    }

    static class StackFrame {
        static final int COMMAND_SET = 16;

        static class GetValues { static final int COMMAND = 1; }
        static class SetValues { static final int COMMAND = 2; }
        static class ThisObject { static final int COMMAND = 3; }
        static class PopFrames { static final int COMMAND = 4; }
    }

    static class ClassObjectReference {
        static final int COMMAND_SET = 17;

        static class ReflectedType { static final int COMMAND = 1; }
    }

    static class ModuleReference {
        static final int COMMAND_SET = 18;

        static class Name { static final int COMMAND = 1; }
        static class ClassLoader { static final int COMMAND = 2; }
    }

    static class Event {
        /**
         * Set 64 is sent by the target. Composite is its only command, with key 16484.
         */
        static final int COMMAND_SET = 64;

        /** The target's event packet: a suspend policy and one or more events. */
        static class Composite {
            static final int COMMAND = 100;
            final byte suspendPolicy;
            final Events[] events;

            Composite(VirtualMachineImpl vm, PacketStream ps) {
                // A policy byte (a SuspendPolicy value), then the event count, then the events
                // back to back. Each Events constructor has to leave the stream at the start of
                // the next event.
                suspendPolicy = ps.readByte();
                events = new Events[ps.readInt()];
                for (int i = 0; i < events.length; i++) {
                    // An unknown kind throws from inside this loop. No Composite is produced for
                    // the packet, and the later events are never read.
                    events[i] = new Events(vm, ps);
                }
            }

            /** One event: its kind and its body. Decoding sends no command. */
            static class Events {
                final byte eventKind;
                /** Offset of the event's kind byte in the composite's data. */
                final int startPos;
                final EventsCommon aEventsCommon;

                Events(VirtualMachineImpl vm, PacketStream ps) {
                    // Recorded before the kind byte is read; reading the kind first would make
                    // startPos point one byte past it.
                    startPos = ps.position();
                    eventKind = ps.readByte();
                    aEventsCommon = readBody(eventKind, vm, ps);
                }

                private static EventsCommon readBody(byte eventKind, VirtualMachineImpl vm, PacketStream ps) {
                    // The selector is a byte, so every case constant must fit in -128..127; all
                    // EventKind values do, the largest being 100. Kinds with no case here, such as
                    // FRAME_POP (3), USER_DEFINED (5), CLASS_LOAD (10), EXCEPTION_CATCH (30) and
                    // VM_DISCONNECTED (100), fall to default. Example: kind 40 builds a
                    // MethodEntry.
                    switch (eventKind) {
                        case EventKind.SINGLE_STEP: return new SingleStep(vm, ps);
                        case EventKind.BREAKPOINT: return new Breakpoint(vm, ps);
                        case EventKind.METHOD_ENTRY: return new MethodEntry(vm, ps);
                        case EventKind.METHOD_EXIT: return new MethodExit(vm, ps);
                        case EventKind.METHOD_EXIT_WITH_RETURN_VALUE: return new MethodExitWithReturnValue(vm, ps);
                        case EventKind.MONITOR_CONTENDED_ENTER: return new MonitorContendedEnter(vm, ps);
                        case EventKind.MONITOR_CONTENDED_ENTERED: return new MonitorContendedEntered(vm, ps);
                        case EventKind.MONITOR_WAIT: return new MonitorWait(vm, ps);
                        case EventKind.MONITOR_WAITED: return new MonitorWaited(vm, ps);
                        // Exception here is the nested event class below, not java.lang.Exception,
                        // which it hides throughout Events.
                        case EventKind.EXCEPTION: return new Exception(vm, ps);
                        case EventKind.THREAD_START: return new ThreadStart(vm, ps);
                        case EventKind.THREAD_DEATH: return new ThreadDeath(vm, ps);
                        case EventKind.CLASS_PREPARE: return new ClassPrepare(vm, ps);
                        case EventKind.CLASS_UNLOAD: return new ClassUnload(vm, ps);
                        case EventKind.FIELD_ACCESS: return new FieldAccess(vm, ps);
                        case EventKind.FIELD_MODIFICATION: return new FieldModification(vm, ps);
                        case EventKind.VM_START: return new VMStart(vm, ps);
                        case EventKind.VM_DEATH: return new VMDeath(vm, ps);
                        default:
                            // Error is JDWP.Error, which hides java.lang.Error inside JDWP; the
                            // thrown code is 102.
                            throw new InternalException("Unknown JDWP event kind " + eventKind, Error.INVALID_EVENT_TYPE);
                    }
                }

                /** The body of an event; every body starts with the request id (0: no request). */
                static abstract class EventsCommon {
                    final int requestID;

                    EventsCommon(PacketStream ps) {
                        // Runs first for every body, so the request id always directly follows the
                        // kind byte.
                        requestID = ps.readInt();
                    }
                }

                /** A body that goes on with the thread the event happened in. */
                static class Threaded extends EventsCommon {
                    final ThreadReferenceImpl thread;

                    Threaded(PacketStream ps) {
                        super(ps);
                        // The thread ID follows the request id.
                        thread = ps.readThreadReference();
                    }
                }

                /** A body with the thread, then the code location. */
                static class Located extends Threaded {
                    final Location location;

                    Located(PacketStream ps) {
                        super(ps);
                        // Every Located body is therefore read as request id, thread, location, in
                        // that order.
                        location = ps.readLocation();
                    }
                }

                static class SingleStep extends Located {
                    SingleStep(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                static class Breakpoint extends Located {
                    Breakpoint(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                static class MethodEntry extends Located {
                    MethodEntry(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                static class MethodExit extends Located {
                    MethodExit(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                static class MethodExitWithReturnValue extends Located {
                    final Value value;

                    MethodExitWithReturnValue(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                        // The return value follows the location.
                        value = ps.readValue();
                    }
                }

                /** The monitor events' body: the thread, the monitor object, then the code location. */
                static class Monitor extends Threaded {
                    final ObjectReferenceImpl object;
                    final Location location;

                    Monitor(PacketStream ps) {
                        super(ps);
                        // The object comes before the location, the reverse of where Located would
                        // put it. This is why Monitor extends Threaded instead of Located.
                        object = ps.readTaggedObjectReference();
                        location = ps.readLocation();
                    }
                }

                static class MonitorContendedEnter extends Monitor {
                    MonitorContendedEnter(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                static class MonitorContendedEntered extends Monitor {
                    MonitorContendedEntered(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                static class MonitorWait extends Monitor {
                    final long timeout;

                    MonitorWait(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                        // The wait timeout long follows the location.
                        timeout = ps.readLong();
                    }
                }

                static class MonitorWaited extends Monitor {
                    final boolean timed_out;

                    MonitorWaited(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                        // A single boolean follows the location.
                        timed_out = ps.readBoolean();
                    }
                }

                /** catchLocation is null for an uncaught exception. */
                static class Exception extends Located {
                    final ObjectReferenceImpl exception;
                    final Location catchLocation;

                    Exception(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                        // After the throw location come the exception object and then the catch
                        // location.
                        exception = ps.readTaggedObjectReference();
                        catchLocation = ps.readLocation();
                    }
                }

                static class ThreadStart extends Threaded {
                    ThreadStart(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                static class ThreadDeath extends Threaded {
                    ThreadDeath(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                    }
                }

                /** Also decoded on its own, from a stream positioned just after the kind byte. */
                static class ClassPrepare extends Threaded {
                    final byte refTypeTag;
                    final long typeID;
                    final String signature;
                    final int status;

                    ClassPrepare(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                        // After the thread: type tag, type ID, signature and status, the same
                        // layout as an AllClasses entry without generics.
                        refTypeTag = ps.readByte();
                        typeID = ps.readClassRef();
                        signature = ps.readString();
                        status = ps.readInt();
                    }
                }

                static class ClassUnload extends EventsCommon {
                    final String signature;

                    ClassUnload(VirtualMachineImpl vm, PacketStream ps) {
                        // There is no thread: the request id is followed directly by the signature
                        // string.
                        super(ps);
                        signature = ps.readString();
                    }
                }

                /** object is null for a static field. */
                static class FieldAccess extends Located {
                    final byte refTypeTag;
                    final long typeID;
                    final long fieldID;
                    final ObjectReferenceImpl object;

                    FieldAccess(VirtualMachineImpl vm, PacketStream ps) {
                        super(ps);
                        // After the location: type tag, type ID, field ID and the tagged object.
                        refTypeTag = ps.readByte();
                        typeID = ps.readClassRef();
                        fieldID = ps.readFieldRef();
                        object = ps.readTaggedObjectReference();
                    }
                }

                /** A field access's body, then the value to be stored. */
                static class FieldModification extends FieldAccess {
                    final Value valueToBe;

                    FieldModification(VirtualMachineImpl vm, PacketStream ps) {
                        // super reads every field of a FieldAccess body first; the new value is
                        // read after it.
                        super(vm, ps);
                        valueToBe = ps.readValue();
                    }
                }

                static class VMStart extends Threaded {
                    VMStart(VirtualMachineImpl vm, PacketStream ps) {
                        // The body is only the request id and the thread.
                        super(ps);
                    }
                }

                static class VMDeath extends EventsCommon {
                    VMDeath(VirtualMachineImpl vm, PacketStream ps) {
                        // The body is only the request id.
                        super(ps);
                    }
                }
            }
        }
    }

    static class EventKind {
        /**
         * These are the kind bytes that readBody dispatches on; a value with no case there makes
         * it throw.
         */
        static final int SINGLE_STEP = 1;
        static final int BREAKPOINT = 2;
        static final int FRAME_POP = 3;
        static final int EXCEPTION = 4;
        static final int USER_DEFINED = 5;
        static final int THREAD_START = 6;
        static final int THREAD_DEATH = 7;
        static final int CLASS_PREPARE = 8;
        static final int CLASS_UNLOAD = 9;
        static final int CLASS_LOAD = 10;
        static final int FIELD_ACCESS = 20;
        static final int FIELD_MODIFICATION = 21;
        static final int EXCEPTION_CATCH = 30;
        static final int METHOD_ENTRY = 40;
        static final int METHOD_EXIT = 41;
        static final int METHOD_EXIT_WITH_RETURN_VALUE = 42;
        static final int MONITOR_CONTENDED_ENTER = 43;
        static final int MONITOR_CONTENDED_ENTERED = 44;
        static final int MONITOR_WAIT = 45;
        static final int MONITOR_WAITED = 46;
        static final int VM_START = 90;
        static final int VM_DEATH = 99;
        static final int VM_DISCONNECTED = 100;
    }

    static class SuspendPolicy {
        /**
         * Composite.suspendPolicy holds one of these values.
         */
        static final int NONE = 0;
        static final int EVENT_THREAD = 1;
        static final int ALL = 2;
    }

    static class Error {
        /**
         * Reply error codes; INVALID_EVENT_TYPE (102) is the one readBody raises.
         */
        static final int NONE = 0;
        static final int INVALID_THREAD = 10;
        static final int INVALID_THREAD_GROUP = 11;
        static final int INVALID_PRIORITY = 12;
        static final int THREAD_NOT_SUSPENDED = 13;
        static final int THREAD_SUSPENDED = 14;
        static final int THREAD_NOT_ALIVE = 15;
        static final int INVALID_OBJECT = 20;
        static final int INVALID_CLASS = 21;
        static final int CLASS_NOT_PREPARED = 22;
        static final int INVALID_METHODID = 23;
        static final int INVALID_LOCATION = 24;
        static final int INVALID_FIELDID = 25;
        static final int INVALID_FRAMEID = 30;
        static final int NO_MORE_FRAMES = 31;
        static final int OPAQUE_FRAME = 32;
        static final int NOT_CURRENT_FRAME = 33;
        static final int TYPE_MISMATCH = 34;
        static final int INVALID_SLOT = 35;
        static final int DUPLICATE = 40;
        static final int NOT_FOUND = 41;
        static final int INVALID_MODULE = 42;
        static final int INVALID_MONITOR = 50;
        static final int NOT_MONITOR_OWNER = 51;
        static final int INTERRUPT = 52;
        static final int INVALID_CLASS_FORMAT = 60;
        static final int CIRCULAR_CLASS_DEFINITION = 61;
        static final int FAILS_VERIFICATION = 62;
        static final int ADD_METHOD_NOT_IMPLEMENTED = 63;
        static final int SCHEMA_CHANGE_NOT_IMPLEMENTED = 64;
        static final int INVALID_TYPESTATE = 65;
        static final int HIERARCHY_CHANGE_NOT_IMPLEMENTED = 66;
        static final int DELETE_METHOD_NOT_IMPLEMENTED = 67;
        static final int UNSUPPORTED_VERSION = 68;
        static final int NAMES_DONT_MATCH = 69;
        static final int CLASS_MODIFIERS_CHANGE_NOT_IMPLEMENTED = 70;
        static final int METHOD_MODIFIERS_CHANGE_NOT_IMPLEMENTED = 71;
        static final int CLASS_ATTRIBUTE_CHANGE_NOT_IMPLEMENTED = 72;
        static final int NOT_IMPLEMENTED = 99;
        static final int NULL_POINTER = 100;
        static final int ABSENT_INFORMATION = 101;
        static final int INVALID_EVENT_TYPE = 102;
        static final int ILLEGAL_ARGUMENT = 103;
        static final int OUT_OF_MEMORY = 110;
        static final int ACCESS_DENIED = 111;
        static final int VM_DEAD = 112;
        static final int INTERNAL = 113;
        static final int UNATTACHED_THREAD = 115;
        static final int INVALID_TAG = 500;
        static final int ALREADY_INVOKING = 502;
        static final int INVALID_INDEX = 503;
        static final int INVALID_LENGTH = 504;
        static final int INVALID_STRING = 506;
        static final int INVALID_CLASS_LOADER = 507;
        static final int INVALID_ARRAY = 508;
        static final int TRANSPORT_LOAD = 509;
        static final int TRANSPORT_INIT = 510;
        static final int NATIVE_METHOD = 511;
        static final int INVALID_COUNT = 512;
    }

    static class TypeTag {
        /**
         * Values of the refTypeTag bytes read by ClassInfo, ClassPrepare and FieldAccess.
         */
        static final int CLASS = 1;
        static final int INTERFACE = 2;
        static final int ARRAY = 3;
    }

    static class ClassStatus {
        /**
         * Bit flags that combine in one status int: 7 means verified, prepared and initialized (1
         * | 2 | 4), and ERROR adds 8.
         */
        static final int VERIFIED = 1;
        static final int PREPARED = 2;
        static final int INITIALIZED = 4;
        static final int ERROR = 8;
    }

    static class ThreadStatus {
        /**
         * Plain codes, not flags; a thread status holds exactly one of them.
         */
        static final int ZOMBIE = 0;
        static final int RUNNING = 1;
        static final int SLEEPING = 2;
        static final int MONITOR = 3;
        static final int WAIT = 4;
    }

    static class SuspendStatus {
        /**
         * A flag bit: a suspend status with bit 1 set means suspended.
         */
        static final int SUSPEND_STATUS_SUSPENDED = 1;
    }

    static class InvokeOptions {
        /**
         * Flags that may be combined: 3 requests both a single-threaded and a nonvirtual
         * invocation.
         */
        static final int INVOKE_SINGLE_THREADED = 1;
        static final int INVOKE_NONVIRTUAL = 2;
    }

    /** The modifier kinds of EventRequest.Set. */
    static class ModKind {
        /**
         * Kind bytes that Modifier writes ahead of each body; for example, LocationOnly.create
         * writes LOCATION_ONLY (7) before the location.
         */
        static final int COUNT = 1;
        static final int CONDITIONAL = 2;
        static final int THREAD_ONLY = 3;
        static final int CLASS_ONLY = 4;
        static final int CLASS_MATCH = 5;
        static final int CLASS_EXCLUDE = 6;
        static final int LOCATION_ONLY = 7;
        static final int EXCEPTION_ONLY = 8;
        static final int FIELD_ONLY = 9;
        static final int STEP = 10;
        static final int INSTANCE_ONLY = 11;
        static final int SOURCE_NAME_MATCH = 12;
        static final int PLATFORM_THREADS_ONLY = 13;
    }
}
