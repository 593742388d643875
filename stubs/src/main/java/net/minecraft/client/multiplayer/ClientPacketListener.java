/*
 * Stand-in for Minecraft's ClientPacketListener (plain stand-in of the host, see README): the game connection with the
 * registries it knows (the host's built-in ones); the client has loaded once the host has joined the level.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final GameProfile localGameProfile;
    private final RegistryAccess registryAccess = RegistryAccess.vanilla();
    private boolean clientLoaded;

    public ClientPacketListener(final Connection connection, final GameProfile localGameProfile) {
        super(connection);
        this.localGameProfile = localGameProfile;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void send(final Packet<?> packet) {
        connection.send(packet);
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    public void setClientLoaded() {
        clientLoaded = true;
    }
}
