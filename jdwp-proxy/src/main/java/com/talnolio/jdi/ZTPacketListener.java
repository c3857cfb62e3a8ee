package com.talnolio.jdi;

/**
 * Receives each incoming packet, split by kind: command, reply or event.
 */
public interface ZTPacketListener {
  /** Called when a command packet is received. */
  void onCommandPacket(Packet packet);

  /** Called when a reply packet is received. */
  void onReplyPacket(Packet packet);

  /** Called when an event packet is received. */
  void onEventPacket(Packet packet);
}
