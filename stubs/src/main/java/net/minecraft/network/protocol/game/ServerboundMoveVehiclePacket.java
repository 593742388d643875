/*
 * Stand-in for Minecraft's ServerboundMoveVehiclePacket (plain stand-in of the host, see README).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround)
        implements Packet<PacketListener> {

    public static ServerboundMoveVehiclePacket fromEntity(final Entity entity) {
        return new ServerboundMoveVehiclePacket(entity.position(), entity.getYRot(), entity.getXRot(), entity.onGround());
    }
}
