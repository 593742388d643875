/*
 * Stand-in for Minecraft's ServerboundMovePlayerPacket (plain stand-in of the host, see README).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public interface ServerboundMovePlayerPacket extends Packet<PacketListener> {

    record PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision)
            implements ServerboundMovePlayerPacket {
    }
}
