package com.talnolio.jdi;

/**
 * A low-level JDWP method all JDWP commands go through.
 */
interface CommandSender {
    /**
     * All JDWP commands obtain their PacketStream through this one method.
     */
    PacketStream send();
}
