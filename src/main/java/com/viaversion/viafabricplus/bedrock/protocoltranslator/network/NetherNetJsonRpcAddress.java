package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import org.cloudburstmc.netty.channel.nethernet.config.NetherNetAddress;

/// The NetherNet address of a host whose signaling goes through the JSON-RPC variant of the signaling service
/// (Realms and experiences that report the network protocol NETHERNET_JSONRPC). It names the host by its network id
/// like any NetherNetAddress; the transport tells the variant by the address' class.
public final class NetherNetJsonRpcAddress extends NetherNetAddress {

    public NetherNetJsonRpcAddress(final String networkId) {
        super(networkId);
        // The id reaches the superclass first and is checked afterwards. A blank id or one over
        // 256 characters throws.
        if (networkId.isBlank() || networkId.length() > 256) {
            throw new IllegalArgumentException("Invalid NetherNet network id");
        }
    }

    @Override
    public String toString() {
        // The prefix tells this address apart from a plain NetherNetAddress when it is shown as
        // text.
        return "jsonrpc:" + super.toString();
    }
}
