/*
 * Stand-in for ViaFabricPlus core's ConnectionUtil (small working replacement, see README): joins a server with the
 * chosen target version and a fresh protocol translator connection (already past login, as the host joins at once,
 * its server protocol version the target version);
 * the connection's channel closes when the client disconnects.
 * On a Bedrock target the translator's login step runs first (it sends the Login packet with the client's skin).
 */
package com.viaversion.viafabricplus.util.network;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.raphimc.viabedrock.ViaBedrock;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

public final class ConnectionUtil {

    static {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            final UserConnection closed = ViaFabricPlus.api().userConnection();
            if (closed != null) {
                closed.getChannel().close();
            }
            ViaFabricPlus.api().setConnection(null, null);
        });
    }

    private ConnectionUtil() {
    }

    /// Joins the server at the address typed (host:port; no name lookup).
    public static UserConnection connect(final String address, final ProtocolVersion version) {
        final ServerAddress parsed = ServerAddress.parseString(address);
        return connect(new ServerData(address, address, ServerData.Type.OTHER),
                InetSocketAddress.createUnresolved(parsed.getHost(), parsed.getPort()), version);
    }

    /// Joins the server entry at the given socket address (any transport's address).
    public static UserConnection connect(final ServerData server, final SocketAddress address, final ProtocolVersion version) {
        final Minecraft client = Minecraft.getInstance();
        client.disconnect();
        final UserConnection user = new UserConnection();
        user.getProtocolInfo().setServerState(State.PLAY);
        user.getProtocolInfo().setServerProtocolVersion(version);
        ViaFabricPlus.api().setConnection(version, user);
        if (BedrockProtocolVersion.BEDROCK_LATEST.equals(version)) {
            ViaBedrock.login(user);
        }
        client.connect(server, address);
        return user;
    }
}
