/*
 * An InetSocketAddress aimed at a LAN world's responder that also carries the full LAN address, so
 * code that needs an InetSocketAddress can still reach the world and auth mode.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import java.net.InetSocketAddress;

public final class BedrockLanInetSocketAddress extends InetSocketAddress {
    private final BedrockLanAddress lanAddress;

    public BedrockLanInetSocketAddress(BedrockLanAddress lanAddress) {
        super(lanAddress.world().responder().getAddress(), lanAddress.world().responder().getPort());
        this.lanAddress = lanAddress;
    }

    public BedrockLanAddress lanAddress() {
        return lanAddress;
    }
}
