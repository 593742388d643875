/*
 * Stand-in for Minecraft's ServerboundUseItemOnPacket (plain stand-in of the host, see README): the item in the hand
 * used on the block face the hit names, with the game mode's prediction sequence number.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult, int sequence)
        implements Packet<PacketListener> {
}
