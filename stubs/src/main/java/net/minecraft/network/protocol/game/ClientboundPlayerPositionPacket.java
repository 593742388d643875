/*
 * Stand-in for Minecraft's ClientboundPlayerPositionPacket (plain stand-in of the host, see README): a teleport.
 */
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

public record ClientboundPlayerPositionPacket(int id, PositionMoveRotation change, Set<Relative> relatives)
        implements Packet<ClientPacketListener> {
}
