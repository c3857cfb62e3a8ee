package com.talnolio.jdi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One JDWP packet. The wire form is big-endian: length(4) id(4) flags(1), then cmdSet(1) cmd(1)
 * for a command or errorCode(2) for a reply (flags & Reply), then the data.
 */
public class Packet {
    public static final byte Reply = (byte) 0x80;

    private static final int HEADER_SIZE = 11;

    public int id;
    public byte flags;
    public byte cmdSet;
    public byte cmd;
    public short errorCode;
    public byte[] data = new byte[0];
    /** Set once the reply to this command has been copied in; waiters synchronize on the packet. */
    public volatile boolean replied;

    /**
     * Parses a whole wire packet, its length field included.
     */
    public static Packet fromByteArray(byte[] bytes) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        int length = bytes.length >= HEADER_SIZE ? in.getInt() : -1;
        if (length != bytes.length) {
            throw new IOException("Malformed JDWP packet: length " + length + ", got " + bytes.length + " bytes");
        }
        Packet p = new Packet();
        p.id = in.getInt();
        p.flags = in.get();
        if ((p.flags & Reply) != 0) {
            p.errorCode = in.getShort();
        } else {
            p.cmdSet = in.get();
            p.cmd = in.get();
        }
        p.data = Arrays.copyOfRange(bytes, HEADER_SIZE, length);
        return p;
    }

    public byte[] toByteArray() {
        ByteBuffer out = ByteBuffer.allocate(HEADER_SIZE + data.length);
        out.putInt(HEADER_SIZE + data.length).putInt(id).put(flags);
        if ((flags & Reply) != 0) {
            out.putShort(errorCode);
        } else {
            out.put(cmdSet).put(cmd);
        }
        return out.put(data).array();
    }
}
