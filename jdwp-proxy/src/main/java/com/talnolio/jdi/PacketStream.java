/*
 * Encodes and decodes the data of JDWP packets. A command is built by writing into an in-memory
 * buffer, committed into its packet and sent; the same stream then waits for the reply, which the
 * Packet class documents as copied into that packet, and reads it from offset 0. Writes go to out
 * and reads advance pos over pkt.data, so one stream can write a command and then read its reply.
 * All multi-byte numbers are big-endian, and the widths of object, class, method, field and frame
 * IDs are asked of the VM on each use.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.BooleanValue;
import com.talnolio.api.jdi.ByteValue;
import com.talnolio.api.jdi.CharValue;
import com.talnolio.api.jdi.DoubleValue;
import com.talnolio.api.jdi.FloatValue;
import com.talnolio.api.jdi.IntegerValue;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.LongValue;
import com.talnolio.api.jdi.ShortValue;
import com.talnolio.api.jdi.Value;
import com.talnolio.api.jdi.VoidValue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes the data of one packet in JDWP encoding. Reads start at offset 0 of
 * pkt.data; writes collect in a buffer that commit() puts into pkt.data. ID widths come from the
 * VM's ID sizes.
 */
class PacketStream {
    final VirtualMachineImpl vm;
    final Packet pkt;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Read offset into pkt.data; commit() leaves it unchanged, and only waitForReply() resets it.
     */
    private int pos;

    /** A new command packet to write. */
    PacketStream(VirtualMachineImpl vm, int cmdSet, int cmd) {
        this.vm = vm;
        this.pkt = new Packet();
        pkt.cmdSet = (byte) cmdSet;
        pkt.cmd = (byte) cmd;
    }

    /** Reads the data of an existing packet; anything written replaces that data on commit(). */
    PacketStream(VirtualMachineImpl vm, Packet pkt) {
        this.vm = vm;
        this.pkt = pkt;
    }

    /** Puts what was written into pkt.data and returns pkt. Sends nothing. */
    Packet commit() {
        // Replaces whatever data the packet held; since out is never cleared, a second commit puts
        // the whole buffer in again.
        pkt.data = out.toByteArray();
        return pkt;
    }

    void send() {
        commit();
        vm.sendToTarget(pkt);
    }

    /** Waits for the reply to a sent command; afterwards reads start at offset 0 of the reply data. */
    void waitForReply() throws JDWPException {
        vm.waitForTargetReply(pkt);
        // A non-zero code throws before pos is reset, so nothing of an error reply is read.
        if (pkt.errorCode != JDWP.Error.NONE) {
            throw new JDWPException(pkt.errorCode);
        }
        // Reset so the reply is read from its start, whatever was read before.
        pos = 0;
    }

    /** Offset of the next byte to read. */
    int position() {
        return pos;
    }

    // ---- writers

    void writeBoolean(boolean data) {
        // One byte, 1 or 0.
        out.write(data ? 1 : 0);
    }

    void writeByte(byte data) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
        out.write(data);
    }

    void writeChar(char data) {
        // Two bytes, high first: 'A' (0x0041) goes out as 00 41.
        writeBits(data, 2);
    }

    void writeShort(short data) {
        writeBits(data, 2);
    }

    void writeInt(int data) {
        writeBits(data, 4);
    }

    void writeLong(long data) {
        writeBits(data, 8);
    }

    void writeFloat(float data) {
        // floatToIntBits writes every NaN as the one canonical bit pattern.
        writeInt(Float.floatToIntBits(data));
    }

    void writeDouble(double data) {
        writeLong(Double.doubleToLongBits(data));
    }

    /** Length of the UTF-8 bytes, then the bytes. */
    void writeString(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        // The prefix is the byte count, not the char count: a two-byte UTF-8 character adds 2.
        writeInt(bytes.length);
        writeByteArray(bytes);
    }

    void writeByteArray(byte[] data) {
        out.write(data, 0, data.length);
    }

    void writeObjectRef(long data) {
        // Width comes from the VM: with 8-byte object IDs this writes 8 bytes.
        writeBits(data, vm.objectIDSize());
    }

    void writeNullObjectRef() {
        // The object ID 0 stands for null.
        writeObjectRef(0);
    }

    void writeClassRef(long data) {
        writeBits(data, vm.referenceTypeIDSize());
    }

    void writeMethodRef(long data) {
        writeBits(data, vm.methodIDSize());
    }

    void writeFieldRef(long data) {
        writeBits(data, vm.fieldIDSize());
    }

    void writeFrameRef(long data) {
        writeBits(data, vm.frameIDSize());
    }

    /** Type tag, class ID, method ID, code index. */
    void writeLocation(Location location) {
        ReferenceTypeImpl type = (ReferenceTypeImpl) location.declaringType();
        LocationImpl loc = (LocationImpl) location;
        // The type tag comes from the declaring type and the method ID and code index from the raw
        // fields, so no method lookup is made.
        writeByte((byte) type.jdwpTypeTag());
        writeClassRef(type.ref());
        writeMethodRef(loc.getRawMethodRef());
        writeLong(loc.getRawCodeIndex());
    }

    /** Tag byte, then the value; null is written as a null object. */
    void writeValue(Value val) {
        // null has no type of its own, so it is tagged as an object.
        writeByte(val == null ? TagConstants.OBJECT : tagOf(val));
        writeUntaggedValue(val);
    }

    void writeUntaggedValue(Value val) {
        if (val == null) {
            writeNullObjectRef();
        } else if (val instanceof BooleanValue) {
            writeBoolean(((BooleanValue) val).value());
        } else if (val instanceof ByteValue) {
            writeByte(((ByteValue) val).value());
        } else if (val instanceof CharValue) {
            writeChar(((CharValue) val).value());
        } else if (val instanceof ShortValue) {
            writeShort(((ShortValue) val).value());
        } else if (val instanceof IntegerValue) {
            writeInt(((IntegerValue) val).value());
        } else if (val instanceof LongValue) {
            writeLong(((LongValue) val).value());
        } else if (val instanceof FloatValue) {
            writeFloat(((FloatValue) val).value());
        } else if (val instanceof DoubleValue) {
            writeDouble(((DoubleValue) val).value());
        } else if (!(val instanceof VoidValue)) {
            writeObjectRef(((ObjectReferenceImpl) val).ref());
        }
    }

    private static byte tagOf(Value val) {
        if (val instanceof BooleanValue) return TagConstants.BOOLEAN;
        if (val instanceof ByteValue) return TagConstants.BYTE;
        if (val instanceof CharValue) return TagConstants.CHAR;
        if (val instanceof ShortValue) return TagConstants.SHORT;
        if (val instanceof IntegerValue) return TagConstants.INT;
        if (val instanceof LongValue) return TagConstants.LONG;
        if (val instanceof FloatValue) return TagConstants.FLOAT;
        if (val instanceof DoubleValue) return TagConstants.DOUBLE;
        if (val instanceof VoidValue) return TagConstants.VOID;
        // Object mirrors report their own tag, so subclasses such as string or thread mirrors go
        // out with their specific tag.
        return ((ObjectReferenceImpl) val).jdwpTag();
    }

    /** Patches a big-endian int into data at offset. */
    static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // The byte at offset gets the top 8 bits: 0x01020304 becomes 01 02 03 04.
            data[offset + i] = (byte) (value >>> (8 * (3 - i)));
        }
    }

    /** The low size bytes of data, big-endian. */
    private void writeBits(long data, int size) {
        // Highest byte first: data 0x1234 with size 2 writes 12 then 34, and any bits above size
        // bytes are dropped.
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) (data >>> (8 * i)));
        }
    }

    // ---- readers

    boolean readBoolean() {
        return readByte() != 0;
    }

    byte readByte() {
        // Reading past the end of the data throws ArrayIndexOutOfBoundsException.
        return pkt.data[pos++];
    }

    char readChar() {
        // readBits gives an unsigned number and the cast reinterprets it: bytes FF FF give the
        // short -1.
        return (char) readBits(2);
    }

    short readShort() {
        return (short) readBits(2);
    }

    int readInt() {
        return (int) readBits(4);
    }

    long readLong() {
        return readBits(8);
    }

    float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    String readString() {
        int length = readInt();
        // length counts bytes, so pos moves by the encoded length, not the character count.
        String s = new String(pkt.data, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return s;
    }

    byte[] readByteArray(int length) {
        // Arrays.copyOfRange pads with zero bytes when pos + length passes the end of the data.
        byte[] bytes = Arrays.copyOfRange(pkt.data, pos, pos + length);
        pos += length;
        return bytes;
    }

    void skipBytes(int n) {
        // Moves the offset without checking it against the data's length.
        pos += n;
    }

    long readObjectRef() {
        return readBits(vm.objectIDSize());
    }

    long readClassRef() {
        return readBits(vm.referenceTypeIDSize());
    }

    long readMethodRef() {
        return readBits(vm.methodIDSize());
    }

    long readFieldRef() {
        return readBits(vm.fieldIDSize());
    }

    long readFrameRef() {
        return readBits(vm.frameIDSize());
    }

    /** Tag byte, then object ID. */
    ObjectReferenceImpl readTaggedObjectReference() {
        byte tag = readByte();
        // The tag is passed to objectMirror with the ID, so for example a string tag can give a
        // string mirror.
        return vm.objectMirror(readObjectRef(), tag);
    }

    /** An object ID without a tag, as commands on an object carry it. */
    ObjectReferenceImpl readObjectReference() {
        return vm.objectMirror(readObjectRef(), TagConstants.OBJECT);
    }

    ThreadReferenceImpl readThreadReference() {
        return vm.threadMirror(readObjectRef());
    }

    ThreadGroupReferenceImpl readThreadGroupReference() {
        return vm.threadGroupMirror(readObjectRef());
    }

    ClassLoaderReferenceImpl readClassLoaderReference() {
        return (ClassLoaderReferenceImpl) vm.objectMirror(readObjectRef(), TagConstants.CLASS_LOADER);
    }

    ClassObjectReferenceImpl readClassObjectReference() {
        return (ClassObjectReferenceImpl) vm.objectMirror(readObjectRef(), TagConstants.CLASS_OBJECT);
    }

    /** Type tag, class ID, method ID, code index; a class ID of 0 gives null. */
    Location readLocation() {
        // All four parts are read even when the class ID is 0, so pos always ends just past the
        // location.
        byte typeTag = readByte();
        long classID = readClassRef();
        long methodID = readMethodRef();
        long codeIndex = readLong();
        if (classID == 0) {
            return null;
        }
        return new LocationImpl(vm, vm.referenceType(classID, typeTag), methodID, codeIndex);
    }

    Value readValue() {
        return readUntaggedValue(readByte());
    }

    /** A value whose tag is known, e.g. from the field's signature. */
    Value readUntaggedValue(byte tag) {
        switch (tag) {
            case TagConstants.BOOLEAN:
                return vm.mirrorOf(readBoolean());
            case TagConstants.BYTE:
                return vm.mirrorOf(readByte());
            case TagConstants.CHAR:
                return vm.mirrorOf(readChar());
            case TagConstants.SHORT:
                return vm.mirrorOf(readShort());
            case TagConstants.INT:
                return vm.mirrorOf(readInt());
            case TagConstants.LONG:
                return vm.mirrorOf(readLong());
            case TagConstants.FLOAT:
                return vm.mirrorOf(readFloat());
            case TagConstants.DOUBLE:
                return vm.mirrorOf(readDouble());
            case TagConstants.VOID:
                return vm.mirrorOfVoid();
            default:
                // Any other tag (objects, arrays, strings, threads, ...) reads an object ID and is
                // passed to objectMirror along with the ID.
                return vm.objectMirror(readObjectRef(), tag);
        }
    }

    /** size bytes, big-endian, as an unsigned number. */
    private long readBits(int size) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            // Masking with 0xFF stops sign extension: bytes FF 01 give 65281; with size 8 a set
            // top bit still makes the long negative.
            v = (v << 8) | (pkt.data[pos++] & 0xFF);
        }
        return v;
    }
}
