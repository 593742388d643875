package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import com.viaversion.viafabricplus.bedrock.lan.BedrockLanAddress;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanInetSocketAddress;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanSession;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanWorld;
import com.viaversion.viafabricplus.util.network.ConnectionUtil;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.net.InetSocketAddress;

import net.minecraft.client.multiplayer.ServerData;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.cloudburstmc.netty.channel.nethernet.config.NetherNetAddress;

/// Joins Bedrock hosts that have no typed host:port through the ViaFabricPlus core: the socket address handed to the
/// core's connection picks the transport (a NetherNet address, or a LAN world's responder carrying the world).
public final class BedrockConnectionUtil {
    // Shown as the server's address for NetherNet joins; a network id cannot be shared, so party travel skips it
    private static final String NETHERNET_HOST = "nethernet.viafabricplus.localhost";

    private BedrockConnectionUtil() {
    }

    /// Joins a NetherNet host by its address (a NetherNetJsonRpcAddress for the JSON-RPC signaling variant).
    /// Call on the client thread.
    public static void connectNetherNet(final NetherNetAddress address) {
        // NETHERNET_HOST stands as both the name and the address, since a network id has no
        // host:port to show.
        ConnectionUtil.connect(new ServerData(NETHERNET_HOST, NETHERNET_HOST, ServerData.Type.OTHER), address,
                BedrockProtocolVersion.BEDROCK_LATEST);
    }

    /// Joins a world found by LAN discovery. The target is the responder wrapped with the world, so the transport
    /// reaches a NetherNet world by its network id (signaling to the responder) and a RakNet world at the responder
    /// itself. A self-signed login keeps the world (and its nonce) in the connection for the login.
    /// Call on the client thread.
    public static void connectLan(final BedrockLanAddress address) {
        final BedrockLanWorld world = address.world();
        final InetSocketAddress responder = world.responder();
        // An unresolved responder is rejected, because its literal address is needed for the shown
        // address and for the join.
        if (responder.getAddress() == null) {
            throw new IllegalArgumentException("The LAN world's responder has no address");
        }
        // For NetherNet worlds a network id of 0 counts as none.
        if (world.transport() == BedrockLanWorld.Transport.NETHERNET && world.networkId() == 0L) {
            throw new IllegalArgumentException("The LAN world has no NetherNet network id");
        }
        final String host = responder.getAddress().getHostAddress();
        // IPv6 literals are bracketed, so "::1" on port 19132 shows as "[::1]:19132". NetherNet
        // worlds show NETHERNET_HOST instead.
        final String ip = world.transport() == BedrockLanWorld.Transport.NETHERNET ? NETHERNET_HOST
                : (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + responder.getPort();
        final UserConnection connection = ConnectionUtil.connect(new ServerData(world.name(), ip, ServerData.Type.LAN),
                new BedrockLanInetSocketAddress(address), BedrockProtocolVersion.BEDROCK_LATEST);
        // Only self-signed logins get the session attached; other auth modes join without it.
        if (address.authMode() == BedrockLanWorld.AuthMode.SELF_SIGNED) {
            connection.put(new BedrockLanSession(address));
        }
    }
}
