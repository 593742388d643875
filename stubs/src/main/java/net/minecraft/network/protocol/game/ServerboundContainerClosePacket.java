/*
 * Stand-in for Minecraft's ServerboundContainerClosePacket (plain stand-in of the host, see README): the client closed
 * the container with this window id.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<PacketListener> {
}
