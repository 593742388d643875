package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The local player's geyser travel on Bedrock connections. Java's geyser tick skips the local player there; instead
/// a geyser tick that finds the player in its column predicts a geyser boost for the player's next movement tick, and
/// the boost (predicted, or sent by the server) lifts the player at the start of its travel.
public final class BedrockGeyserPhysics {
    /// Height of the column above a geyser block that lifts the player, in blocks.
    private static final double COLUMN_HEIGHT = 4.0D;
    /// Upward motion a geyser boost adds per tick, after a fall has been stopped.
    private static final double PUSH = 0.1D;
    /// Fastest rise a geyser gives, in blocks per tick.
    private static final double MAX_RISE = 0.7D;

    private BedrockGeyserPhysics() {
    }

    /// Lifts the player when a geyser boost is active for it: a fall stops and the rise grows by the push, up to the
    /// fastest rise.
    public static void apply(final LocalPlayer player) {
        if (player.isSpectator() || !BedrockMovementEffects.hasGeyserBoost(player.getId())) {
            return;
        }
        final Vec3 motion = player.getDeltaMovement();
        // Example: a fall at -0.5 becomes 0.1, a rise at 0.3 becomes 0.4, and a rise at 0.65 is
        // held at 0.7.
        player.setDeltaMovement(new Vec3(motion.x, Math.min(MAX_RISE, Math.max(0.0D, motion.y) + PUSH), motion.z));
    }

    /// A geyser at the position ticks: predicts a boost for the local player when it is in the geyser's column.
    public static void admit(final Level level, final BlockPos position) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return;
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        // Only a geyser in the player's own level can lift it. A tick in another level predicts
        // nothing.
        if (player == null || player.level() != level || player.isSpectator()) {
            return;
        }
        // The column starts one block above the geyser and is 4 blocks tall and one block wide.
        // Example: a geyser at y 10 covers y 11 to 15.
        final AABB column = new AABB(
                position.getX(), position.getY() + 1.0D, position.getZ(),
                position.getX() + 1.0D, position.getY() + 1.0D + COLUMN_HEIGHT, position.getZ() + 1.0D
        );
        // AABB.intersects is strict, so a box that only touches the column's edge predicts no
        // boost.
        if (player.getBoundingBox().intersects(column)) {
            BedrockMovementEffects.predictGeyserBoost(player.getId());
        }
    }
}
