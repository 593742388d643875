/*
 * Stand-in for Minecraft's ClientboundContainerSetContentPacket (plain stand-in of the host, see README): the server
 * sends the whole contents of the container with this window id: every slot's stack, the carried stack and the
 * state id they have.
 */
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem)
        implements Packet<PacketListener> {
}
