/*
 * Stand-in for Minecraft's ServerboundCustomClickActionPacket (plain stand-in of the host, see README): the client
 * ran a custom click action: its id and the NBT payload it carries, if any.
 */
package net.minecraft.network.protocol.common;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ServerboundCustomClickActionPacket(Identifier id, Optional<Tag> payload) implements Packet<PacketListener> {
}
