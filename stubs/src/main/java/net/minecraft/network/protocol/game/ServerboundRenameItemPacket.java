/*
 * Stand-in for Minecraft's ServerboundRenameItemPacket (plain stand-in of the host, see README): the name typed for
 * the item in the open menu.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundRenameItemPacket(String name) implements Packet<PacketListener> {
}
