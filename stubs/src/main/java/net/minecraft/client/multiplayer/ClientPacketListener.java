/*
 * Stand-in for Minecraft's ClientPacketListener (plain stand-in of the host, see README): the game connection with the
 * registries it knows (the host's built-in ones) and the players the server lists (by id); the client has loaded once
 * the host has joined the level.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.RandomSource;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final GameProfile localGameProfile;
    private final RegistryAccess registryAccess = RegistryAccess.vanilla();
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    private boolean clientLoaded;

    public ClientPacketListener(final Connection connection, final GameProfile localGameProfile) {
        super(connection);
        this.localGameProfile = localGameProfile;
        addPlayerInfo(localGameProfile);
    }

    /// The listed player of the id, or null.
    public PlayerInfo getPlayerInfo(final UUID id) {
        return playerInfo.get(id);
    }

    /// The server lists the player (the local player is listed from the start).
    public PlayerInfo addPlayerInfo(final GameProfile profile) {
        return playerInfo.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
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

    /// Spawns the packet's particles in the client's level: one moving at the spread times the speed when the count is
    /// 0, else that many, each placed by a Gaussian spread around the point and moving at a Gaussian speed.
    public void handleParticleEvent(final ClientboundLevelParticlesPacket packet) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        if (packet.count() == 0) {
            level.addParticle(packet.particle(), packet.x(), packet.y(), packet.z(), packet.maxSpeed() * packet.xDist(),
                    packet.maxSpeed() * packet.yDist(), packet.maxSpeed() * packet.zDist());
            return;
        }
        final RandomSource random = level.getRandom();
        for (int i = 0; i < packet.count(); i++) {
            level.addParticle(packet.particle(),
                    packet.x() + random.nextGaussian() * packet.xDist(),
                    packet.y() + random.nextGaussian() * packet.yDist(),
                    packet.z() + random.nextGaussian() * packet.zDist(),
                    random.nextGaussian() * packet.maxSpeed(),
                    random.nextGaussian() * packet.maxSpeed(),
                    random.nextGaussian() * packet.maxSpeed());
        }
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    public void setClientLoaded() {
        clientLoaded = true;
    }

    /// The server closed a container: the player's open menu and its screen close.
    public void handleContainerClose(final ClientboundContainerClosePacket packet) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.containerMenu.containerId == packet.containerId()) {
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
            minecraft.gui.setScreen(null);
        }
    }

    /// The server's whole contents of a container: they fill the player's open menu when its window id matches.
    public void handleContainerContent(final ClientboundContainerSetContentPacket packet) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Id 0 fills only the open menu here; Minecraft's listener also fills the inventory menu
        // for id 0 while another menu is open.
        if (minecraft.player != null && minecraft.player.containerMenu != null
                && minecraft.player.containerMenu.containerId == packet.containerId()) {
            minecraft.player.containerMenu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
        }
    }
}
