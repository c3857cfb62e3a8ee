package com.talnolio.jdi.util;

/**
 * The target's JDWP ID sizes in bytes, as the reply to VirtualMachine.IDSizes gives them.
 */
public class IDSizes {

    public final int fieldIDSize;
    public final int methodIDSize;
    public final int objectIDSize;
    public final int referenceTypeIDSize;
    public final int frameIDSize;

    public IDSizes(int fieldIDSize, int methodIDSize, int objectIDSize, int referenceTypeIDSize, int frameIDSize) {
        this.fieldIDSize = fieldIDSize;
        this.methodIDSize = methodIDSize;
        this.objectIDSize = objectIDSize;
        this.referenceTypeIDSize = referenceTypeIDSize;
        this.frameIDSize = frameIDSize;
    }
}
