package com.talnolio.jdi.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Reads JDWP data (big-endian) from a byte array, starting at an offset, without a virtual
 * machine. Object, class and field IDs take the sizes given by withIDSizes, 8 bytes until then.
 * The reader constants decode one field each; references come back as Long IDs.
 */
public class PacketDecoder {

    public static final Function<PacketDecoder, Object> BYTE = PacketDecoder::readByte;
    public static final Function<PacketDecoder, Object> BOOL = d -> d.readByte() != 0;
    public static final Function<PacketDecoder, Object> INT = PacketDecoder::readInt;
    public static final Function<PacketDecoder, Object> LONG = PacketDecoder::readLong;
    public static final Function<PacketDecoder, Object> STRING = PacketDecoder::readString;
    public static final Function<PacketDecoder, Object> OBJ_REF = PacketDecoder::readObjectID;
    public static final Function<PacketDecoder, Object> CLASS_REF = PacketDecoder::readReferenceTypeID;
    public static final Function<PacketDecoder, Object> FIELD_REF = d -> d.readID(d.idSizes == null ? 8 : d.idSizes.fieldIDSize);
    /**
     * Type tag, class ID, method ID and code index, given as "tag:class:method@index".
     */
    public static final Function<PacketDecoder, Object> LOC = d -> d.readByte() + ":" + d.readReferenceTypeID() + ":"
            + d.readID(d.idSizes == null ? 8 : d.idSizes.methodIDSize) + "@" + d.readLong();
    /**
     * A tag byte and an object ID; gives the ID.
     */
    public static final Function<PacketDecoder, Object> TAGGED_REF = d -> {
        d.readByte();
        return d.readObjectID();
    };
    /**
     * A tag byte and a value of that tag's size: a boxed primitive, an object ID, or null for void.
     */
    public static final Function<PacketDecoder, Object> VALUE = PacketDecoder::readValue;

    private final ByteBuffer buffer;
    private IDSizes idSizes;

    public PacketDecoder(byte[] data, int offset) {
        buffer = ByteBuffer.wrap(data);
        buffer.position(offset);
    }

    public PacketDecoder withIDSizes(IDSizes idSizes) {
        this.idSizes = idSizes;
        return this;
    }

    public byte readByte() {
        return buffer.get();
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    /**
     * An int length, then that many bytes of UTF-8.
     */
    public String readString() {
        byte[] bytes = new byte[readInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private long readObjectID() {
        return readID(idSizes == null ? 8 : idSizes.objectIDSize);
    }

    private long readReferenceTypeID() {
        return readID(idSizes == null ? 8 : idSizes.referenceTypeIDSize);
    }

    private long readID(int size) {
        long id = 0;
        for (int i = 0; i < size; i++) {
            id = (id << 8) | (buffer.get() & 0xFF);
        }
        return id;
    }

    private Object readValue() {
        byte tag = readByte();
        switch (tag) {
            case 'B':
                return readByte();
            case 'Z':
                return readByte() != 0;
            case 'C':
                return buffer.getChar();
            case 'S':
                return readShort();
            case 'I':
                return readInt();
            case 'J':
                return readLong();
            case 'F':
                return buffer.getFloat();
            case 'D':
                return buffer.getDouble();
            case 'V':
                return null;
            default: // object tags: L s t g l c [
                return readObjectID();
        }
    }
}
