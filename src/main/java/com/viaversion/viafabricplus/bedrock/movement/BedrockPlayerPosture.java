package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.raphimc.viabedrock.api.model.PlayerPosture;

/// The room Bedrock's posture rules look at: whether the player's box for a posture, standing where the player's box
/// stands now, is free of collisions; faces that only touch within the contact epsilon do not count.
public final class BedrockPlayerPosture {
    /// Bedrock player width at scale 1; the current box's width over it gives the player's scale.
    private static final double WIDTH = 0.6D;
    /// Bedrock player heights at scale 1: standing, sneaking, and swimming or crawling.
    private static final double STANDING_HEIGHT = 1.8D;
    private static final double SNEAKING_HEIGHT = 1.5D;
    private static final double SWIMMING_HEIGHT = 0.6D;
    /// Distance by which the posture box is shrunk on every side, so that touching faces do not block.
    private static final double CONTACT_EPSILON = 1.0E-5D;

    private BedrockPlayerPosture() {
    }

    /// Whether the standing box and the sneaking box fit where the player is.
    public static PlayerPosture.Space space(final Player player) {
        return new PlayerPosture.Space(fits(player, Pose.STANDING), fits(player, Pose.CROUCHING));
    }

    /// Whether the player's box for the pose (sneaking for crouching; swimming, crawling, gliding and spin attack at
    /// the swimming height; standing otherwise) fits where the player is.
    public static boolean fits(final Player player, final Pose pose) {
        final AABB box = player.getBoundingBox();
        final double width = box.maxX - box.minX;
        // The height is scaled by the box's width over 0.6. A box 0.3 wide has scale 0.5, so
        // standing checks 0.9 and sneaking checks 0.75.
        final double height = switch (pose) {
            case CROUCHING -> SNEAKING_HEIGHT;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> SWIMMING_HEIGHT;
            default -> STANDING_HEIGHT;
        } * (width / WIDTH);
        // The posture box is centred on the current box and starts at its feet, so only the height
        // changes with the pose.
        final double centerX = (box.minX + box.maxX) * 0.5D;
        final double centerZ = (box.minZ + box.maxZ) * 0.5D;
        // A box 0.6 wide gives a half width of 0.29999. Shrinking every side keeps flush walls,
        // floors and ceilings from counting as collisions.
        final double half = width * 0.5D - CONTACT_EPSILON;
        return player.level().noCollision(player, new AABB(
                centerX - half, box.minY + CONTACT_EPSILON, centerZ - half,
                centerX + half, box.minY + height - CONTACT_EPSILON, centerZ + half
        ));
    }
}
