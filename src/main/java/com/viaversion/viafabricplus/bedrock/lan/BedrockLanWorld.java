/*
 * Describes one discovered LAN world: its transport, responder, network id, display name, version,
 * protocol, player counts, accepted auth modes and optional nonce.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.Nullable;

public record BedrockLanWorld(
    Transport transport,
    InetSocketAddress responder,
    long networkId,
    String name,
    String version,
    int protocol,
    int players,
    int maxPlayers,
    boolean acceptsOnlineAuth,
    boolean acceptsSelfSignedAuth,
    @Nullable String nonce
) {
    public enum Transport {
        NETHERNET,
        RAKNET
    }

    public enum AuthMode {
        ONLINE,
        SELF_SIGNED
    }

    /**
     * Only an exact protocol match counts as compatible.
     */
    public boolean compatible(final int supportedProtocol) {
        return this.protocol == supportedProtocol;
    }

    /**
     * A non-positive maximum never counts as full, while 8 players of 8 does.
     */
    public boolean full() {
        return this.maxPlayers > 0 && this.players >= this.maxPlayers;
    }
}
