/*
 * Stand-in for Minecraft's ClientboundContainerClosePacket (plain stand-in of the host, see README): the server closes
 * the container with this window id.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<PacketListener> {
}
