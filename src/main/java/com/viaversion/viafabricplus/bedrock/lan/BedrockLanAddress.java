/*
 * A socket address that carries a discovered LAN world together with the chosen authentication
 * mode, so both travel wherever a SocketAddress is accepted.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import java.net.SocketAddress;

public final class BedrockLanAddress extends SocketAddress {
    private final BedrockLanWorld world;
    private final BedrockLanWorld.AuthMode authMode;

    public BedrockLanAddress(BedrockLanWorld world, BedrockLanWorld.AuthMode authMode) {
        this.world = world;
        this.authMode = authMode;
    }

    public BedrockLanWorld world() {
        return world;
    }

    public BedrockLanWorld.AuthMode authMode() {
        return authMode;
    }

    @Override
    public String toString() {
        // Only the responder is printed, so addresses for the same world with different auth modes
        // look identical as text.
        return world.responder().toString();
    }
}
