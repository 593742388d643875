/*
 * Stand-in for Minecraft's ClientboundMoveVehiclePacket (plain stand-in of the host, see README).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.protocol.Packet;

public record ClientboundMoveVehiclePacket(PositionAndRotation movingTo) implements Packet<ClientPacketListener> {
}
