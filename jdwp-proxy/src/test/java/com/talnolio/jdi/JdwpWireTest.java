package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.api.jdi.InternalException;
import com.talnolio.api.jdi.VMDisconnectedException;
import com.talnolio.jdwpproxy.PacketIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The wire rules the session rests on: framing, packet headers, command names and error codes.
 */
class JdwpWireTest {

    @Test
    void packetsSurviveFramingAndKeepTheirHeaders() throws Exception {
        Packet command = new Packet();
        command.id = -7;
        command.cmdSet = 3;
        command.cmd = 3;
        command.data = new byte[] {1, 2, 3};
        Packet reply = new Packet();
        reply.id = 42;
        reply.flags = Packet.Reply;
        reply.errorCode = 113;

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wire);
        PacketIO.writePacket(out, command.toByteArray());
        PacketIO.writePacket(out, reply.toByteArray());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));

        Packet readCommand = Packet.fromByteArray(PacketIO.readPacket(in));
        assertEquals(-7, readCommand.id);
        assertEquals(3, readCommand.cmdSet);
        assertEquals(3, readCommand.cmd);
        assertArrayEquals(new byte[] {1, 2, 3}, readCommand.data);
        Packet readReply = Packet.fromByteArray(PacketIO.readPacket(in));
        assertEquals(42, readReply.id);
        assertEquals(Packet.Reply, readReply.flags);
        assertEquals(113, readReply.errorCode);
        assertEquals(0, readReply.data.length);
    }

    @Test
    void commandsAreNamedForTheLog() {
        assertEquals("com.talnolio.jdi.JDWP$ClassType$InvokeMethod", JDWP.resolveCommandClass(3, 3).getName());
        assertEquals("com.talnolio.jdi.JDWP$VirtualMachine$IDSizes", JDWP.resolveCommandClass(1, 7).getName());
        assertEquals(JDWP.class, JDWP.resolveCommandClass(99, 1));
    }

    @Test
    void errorsBecomeReplyCodesOrEndTheSession() {
        assertEquals(20, JDWPException.errorCode(new JDWPException((short) 20).toJDIException()));
        assertEquals(21, JDWPException.errorCode(new RuntimeException(new InternalException("x", 21))));
        assertEquals(-2, JDWPException.errorCode(new VMDisconnectedException()));
        assertEquals(113, JDWPException.errorCode(new NullPointerException()));
    }
}
