/*
 * Stand-in for Minecraft's Packet (plain stand-in of the host, see README): a game packet for a listener.
 */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
