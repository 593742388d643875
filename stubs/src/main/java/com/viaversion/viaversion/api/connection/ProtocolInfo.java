/*
 * Stand-in for ViaVersion's ProtocolInfo (small working replacement, see README): the stage the connection is in on
 * the server's side and the server's protocol version (an unregistered "unknown" version until set).
 */
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public class ProtocolInfo {
    private volatile State serverState = State.HANDSHAKE;
    private volatile ProtocolVersion serverProtocolVersion = new ProtocolVersion(-1, "unknown");

    public ProtocolVersion serverProtocolVersion() {
        return serverProtocolVersion;
    }

    public void setServerProtocolVersion(final ProtocolVersion serverProtocolVersion) {
        this.serverProtocolVersion = serverProtocolVersion;
    }

    public State getServerState() {
        return serverState;
    }

    public void setServerState(final State serverState) {
        this.serverState = serverState;
    }
}
