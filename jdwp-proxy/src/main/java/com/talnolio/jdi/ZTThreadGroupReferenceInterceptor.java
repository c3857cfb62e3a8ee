/*
 * Filters the thread list in JDWP ThreadGroupReference.Children replies. The VM's reply is parsed,
 * child threads go through VmUtil.filterThreads, and a new reply is built only when some threads
 * were removed. Child groups are copied back unchanged.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ThreadGroupReference;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.VmUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ZTThreadGroupReferenceInterceptor implements ZTCommandInterceptor {

    private final VirtualMachineCustomization vm;

    public ZTThreadGroupReferenceInterceptor(VirtualMachineCustomization vm) {
        this.vm = vm;
    }

    /**
     * Only Children replies are changed; any other reply is returned exactly as received.
     */
    @Override
    public Packet interceptResponse(Packet requestPacket, Packet responsePacket, Map<String, Object> context) {
        Packet forwardPacket = responsePacket;
        switch (requestPacket.cmd) {
            case JDWP.ThreadGroupReference.Cmd.Children: {
                forwardPacket = interceptChildren(requestPacket, responsePacket);
                break;
            }
            default:
                break;
        }
        return forwardPacket;
    }

    private Packet interceptChildren(Packet requestPacket, Packet responsePacket) {
        Packet forwardPacket = responsePacket;
        VirtualMachineImpl virtualMachineImpl = vm.getVirtualMachine();
        JDWP.ThreadGroupReference.Children children = new JDWP.ThreadGroupReference.Children(virtualMachineImpl,
                new PacketStream(virtualMachineImpl, responsePacket));
        List<ThreadReference> threads = Arrays.asList(children.childThreads);
        List<ThreadReference> filteredThreads = VmUtil.filterThreads(threads);
        // The packet is rebuilt only when the list shrank, otherwise the VM's own packet is kept.
        // For example, 5 threads filtered to 4 give a new reply listing 4 threads plus every
        // group, while 5 of 5 forwards the original.
        if (filteredThreads.size() < children.childThreads.length) {
            PacketStream respStream = ZTJdwpHelper.createResponsePacketStream(virtualMachineImpl, responsePacket);
            respStream.writeInt(filteredThreads.size());
            for (ThreadReference thread : filteredThreads) {
                respStream.writeObjectRef(((ThreadReferenceImpl) thread).ref());
            }
            // The reply layout puts the group count and group IDs after the threads, so groups
            // must be written back even though they are not filtered.
            respStream.writeInt(children.childGroups.length);
            for (ThreadGroupReference group : children.childGroups) {
                respStream.writeObjectRef(((ThreadGroupReferenceImpl) group).ref());
            } 
            forwardPacket = respStream.commit();
        }
        return forwardPacket;
    }

}
