package com.talnolio.jdwpproxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * JDWP framing: a packet starts with its whole length as a 4-byte big-endian int.
 */
public class PacketIO {
  private static final int LENGTH_SIZE = 4;

  /**
   * Reads one packet, its length field included. An EOFException tells that the stream has ended.
   */
  public static byte[] readPacket(DataInputStream in) throws IOException {
    int length = in.readInt();
    byte[] packet = new byte[length];
    packet[0] = (byte) (length >>> 24);
    packet[1] = (byte) (length >>> 16);
    packet[2] = (byte) (length >>> 8);
    packet[3] = (byte) length;
    in.readFully(packet, LENGTH_SIZE, length - LENGTH_SIZE);
    return packet;
  }

  public static void writePacket(DataOutputStream out, byte[] packet) throws IOException {
    out.write(packet);
    out.flush();
  }
}
