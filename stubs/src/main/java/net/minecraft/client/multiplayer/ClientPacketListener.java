/*
 * Stand-in for Minecraft's ClientPacketListener (plain stand-in of the host, see README).
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;

    public ClientPacketListener(final Connection connection, final GameProfile localGameProfile) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }
}
