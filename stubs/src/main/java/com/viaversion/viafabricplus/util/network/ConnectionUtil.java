/*
 * Stand-in for ViaFabricPlus core's ConnectionUtil (small working replacement, see README): joins a server with the
 * chosen target version and a fresh protocol translator connection.
 */
package com.viaversion.viafabricplus.util.network;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

public final class ConnectionUtil {

    static {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ViaFabricPlus.api().setConnection(null, null));
    }

    private ConnectionUtil() {
    }

    public static void connect(final String address, final ProtocolVersion version) {
        final Minecraft client = Minecraft.getInstance();
        client.disconnect();
        ViaFabricPlus.api().setConnection(version, new UserConnection());
        client.connect(address);
    }
}
