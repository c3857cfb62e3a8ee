package com.talnolio.jdi;

import com.talnolio.api.jdi.ArrayReference;
import com.talnolio.api.jdi.Value;
import com.talnolio.jdi.array.ArrayHandler;
import com.talnolio.jdi.array.ProxyArrayHandler;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VirtualMachineCustomization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Handles the JDWP ArrayReference commands Length, GetValues and SetValues. With a debugger
 * integration attached and array handling on, the command is pointed at the array the integration
 * gives as the original (ProxyArrayHandler), and the object values of SetValues are converted to
 * suit it. The rewritten command then goes to the target, whose reply reaches the IDE unchanged.
 */
public class ZTArrayReferenceInterceptor implements ZTCommandInterceptor {

    private final VirtualMachineCustomization vm;

    public ZTArrayReferenceInterceptor(VirtualMachineCustomization vm) {
        this.vm = vm;
    }

    @Override
    public Packet interceptCommand(Packet packet, Map<String, Object> context) {
        // 1 Length, 2 GetValues, 3 SetValues; each starts with the array ID. Without the
        // integration the target's own answer is already right (as with NopArrayHandler).
        if (packet.cmd < 1 || packet.cmd > 3 || vm.getDebuggerIntegration() == null
                || !Configuration.getInstance().handleArrays()) {
            return null;
        }
        VirtualMachineImpl virtualMachine = vm.getVirtualMachine();
        PacketStream in = new PacketStream(virtualMachine, packet);
        long arrayID = in.readObjectRef();
        ArrayReference array = (ArrayReference) virtualMachine.objectMirror(arrayID, TagConstants.ARRAY);
        ArrayHandler handler = new ProxyArrayHandler(vm, array);
        long targetID = ((ObjectReferenceImpl) handler.getTarget()).ref();
        // SetValues carries untagged values of the component type; only objects are converted.
        byte componentTag = packet.cmd == 3 ? (byte) array.referenceType().signature().charAt(1) : 0;
        boolean convert = componentTag == TagConstants.OBJECT || componentTag == TagConstants.ARRAY;
        if (targetID == arrayID && !convert) {
            return null;
        }

        PacketStream out = new PacketStream(virtualMachine, packet.cmdSet, packet.cmd);
        out.writeObjectRef(targetID);
        if (convert) {
            out.writeInt(in.readInt()); // first index
            int count = in.readInt();
            List<Value> values = new ArrayList<Value>(count);
            for (int i = 0; i < count; i++) {
                values.add(in.readUntaggedValue(componentTag));
            }
            out.writeInt(count);
            for (Value v : handler.convertToTargetCompatible(values)) {
                out.writeObjectRef(v == null ? 0 : ((ObjectReferenceImpl) v).ref());
            }
        } else {
            out.writeByteArray(Arrays.copyOfRange(packet.data, virtualMachine.objectIDSize(), packet.data.length));
        }
        packet.data = out.commit().data;
        return null;
    }
}
