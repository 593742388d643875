/*
 * Stand-in for Minecraft's ServerboundContainerClickPacket (plain stand-in of the host, see README): a click in the
 * open menu: its window id, the state id the client knew, the slot (-999 outside the menu), the button (0 left,
 * 1 right, as the Java protocol numbers them) and the kind of click.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ContainerInput containerInput)
        implements Packet<PacketListener> {
}
