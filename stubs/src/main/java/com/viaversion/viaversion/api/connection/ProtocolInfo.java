/*
 * Stand-in for ViaVersion's ProtocolInfo (small working replacement, see README): the stage the connection is in on
 * the server's side.
 */
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.State;

public class ProtocolInfo {
    private volatile State serverState = State.HANDSHAKE;

    public State getServerState() {
        return serverState;
    }

    public void setServerState(final State serverState) {
        this.serverState = serverState;
    }
}
