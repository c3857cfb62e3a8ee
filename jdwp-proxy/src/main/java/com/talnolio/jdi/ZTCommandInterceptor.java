package com.talnolio.jdi;

import java.util.Map;

public interface ZTCommandInterceptor {

    /**
     * Intercepts command from the IDE, maybe the interceptor changes the data and passes it to the target or maybe it
     * itself returns response packet to the client.
     * 
     * @return Return non-null packet to the client, or null to pass this packet to the target as is (possibly after
     * changing it).
     */
    default Packet interceptCommand(Packet packet, Map<String, Object> context) {
        return null;
    }

    /**
     * Intercepts data coming from the target. The interceptor can change the data before passing it to the IDE.
     * 
     * @return Return modified packet to the client.
     */
    default Packet interceptResponse(Packet requestPacket, Packet responsePacket, Map<String, Object> context) {
        // A null return makes the session send the IDE an error reply with code 113 instead of the
        // target's reply.
        return responsePacket;
    }
}
