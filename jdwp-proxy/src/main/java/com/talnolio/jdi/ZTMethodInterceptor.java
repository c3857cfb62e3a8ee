/*
 * Filters Method.LineTable replies, removing line entries that StackFrameUtil.isRebelLine flags.
 * Replies to every other Method command pass through unchanged. The reply is rebuilt with the same
 * start and end code indexes only when at least one entry was removed.
 */
package com.talnolio.jdi;

import com.talnolio.jdi.JDWP.Method.LineTable;
import com.talnolio.jdi.JDWP.Method.LineTable.LineInfo;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.VirtualMachineCustomization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZTMethodInterceptor implements ZTCommandInterceptor {

    private final VirtualMachineCustomization vm;

    public ZTMethodInterceptor(VirtualMachineCustomization vm) {
        this.vm = vm;
    }

    @Override
    public Packet interceptResponse(Packet requestPacket, Packet responsePacket, Map<String, Object> context) {
        Packet forwardPacket = responsePacket;
        switch (requestPacket.cmd) {
            case JDWP.Method.LineTable.COMMAND:
                forwardPacket = interceptLineTable(requestPacket, responsePacket);
                break;
        }
        return forwardPacket;
    }

    private Packet interceptLineTable(Packet requestPacket, Packet responsePacket) {
        Packet forwardPacket = responsePacket;
        VirtualMachineImpl virtualMachineImpl = vm.getVirtualMachine();
        // The reply body is parsed as start and end code indexes followed by the count and the
        // (code index, line number) pairs.
        LineTable lineTable = new LineTable(virtualMachineImpl, new PacketStream(virtualMachineImpl, responsePacket));
        List<LineInfo> result = new ArrayList<LineInfo>();
        for (LineInfo li : lineTable.lines) {
            if (!StackFrameUtil.isRebelLine(li.lineNumber)) {
                result.add(li);
            }
        }
        // When nothing was removed, the original reply is forwarded as it came, without being
        // encoded again.
        if (result.size() < lineTable.lines.length) {
            // The rebuilt reply copies the id of the response packet, so it still answers the same
            // request.
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(virtualMachineImpl, responsePacket);
            respStream.writeLong(lineTable.start);
            respStream.writeLong(lineTable.end);
            respStream.writeInt(result.size());
            for (LineInfo li : result) {
                respStream.writeLong(li.lineCodeIndex);
                respStream.writeInt(li.lineNumber);
            }
            forwardPacket = respStream.commit();
        }
        return forwardPacket;
    }

}
