/*
 * Stand-in for Minecraft's ServerboundSetCommandBlockPacket (plain stand-in of the host, see README): the Java edit of
 * the command block at a position.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.CommandBlockEntity;

public record ServerboundSetCommandBlockPacket(BlockPos pos, String command, CommandBlockEntity.Mode mode, boolean trackOutput,
                                               boolean conditional, boolean automatic) implements Packet<PacketListener> {
}
