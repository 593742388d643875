/*
 * Stand-in for Minecraft's ClientCommonPacketListenerImpl (plain stand-in of the host, see README): the client side of
 * a connection.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;

public abstract class ClientCommonPacketListenerImpl implements PacketListener {
    protected final Connection connection;

    protected ClientCommonPacketListenerImpl(final Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
