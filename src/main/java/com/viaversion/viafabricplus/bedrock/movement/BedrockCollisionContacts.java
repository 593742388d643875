package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Bedrock's contact rules for the local player: a moving box is clipped against every box of a shape, and boxes that
/// touch within the contact epsilon count as contacts (never as overlaps, never as pushes back).
public final class BedrockCollisionContacts {
    /// Distance within which two faces count as touching.
    private static final double CONTACT_EPSILON = 1.0E-5D;

    private BedrockCollisionContacts() {
    }

    /// The part of the requested distance along the axis that the box can move before it touches a box of the shape.
    public static double collide(final VoxelShape shape, final Direction.Axis axis, final AABB box, final double distance) {
        // A move shorter than the epsilon is dropped entirely, even against an empty shape.
        if (Math.abs(distance) < CONTACT_EPSILON) {
            return 0.0D;
        }
        if (shape.isEmpty()) {
            return distance;
        }

        // A one-element array lets the lambda narrow the distance box by box. Each box can only
        // shorten the move toward zero.
        final double[] allowed = {distance};
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> allowed[0] = switch (axis) {
            case X -> clip(allowed[0], box.minX, box.maxX, minX, maxX,
                    overlaps(box.minY, box.maxY, minY, maxY) && overlaps(box.minZ, box.maxZ, minZ, maxZ));
            case Y -> clip(allowed[0], box.minY, box.maxY, minY, maxY,
                    overlaps(box.minX, box.maxX, minX, maxX) && overlaps(box.minZ, box.maxZ, minZ, maxZ));
            case Z -> clip(allowed[0], box.minZ, box.maxZ, minZ, maxZ,
                    overlaps(box.minX, box.maxX, minX, maxX) && overlaps(box.minY, box.maxY, minY, maxY));
        });
        // A result within the epsilon of zero becomes exactly zero, so a box resting on a face
        // reports no movement.
        return Math.abs(allowed[0]) < CONTACT_EPSILON ? 0.0D : allowed[0];
    }

    /// The sneak edge check: whether the player, moved horizontally by x and z, has nothing to stand on within the
    /// distance below its feet.
    public static boolean canFallAtLeast(final Player player, final double x, final double z, final double distance) {
        final AABB box = player.getBoundingBox();
        // The probe is the footprint shrunk by the epsilon on each side, so walls that are merely
        // touched do not count. It reaches from the feet down by distance plus the epsilon.
        // Example: feet at 64 and distance 0.6 probe from 63.39999 to 64.
        return player.level().noCollision(player, new AABB(
                box.minX + CONTACT_EPSILON + x,
                box.minY - distance - CONTACT_EPSILON,
                box.minZ + CONTACT_EPSILON + z,
                box.maxX - CONTACT_EPSILON + x,
                box.minY,
                box.maxZ - CONTACT_EPSILON + z
        ));
    }

    /// Two ranges overlap when they share more than the contact epsilon; faces that only touch do not.
    private static boolean overlaps(final double min, final double max, final double otherMin, final double otherMax) {
        // Example with epsilon 1e-5: the ranges 0..1 and 1..2 only touch and do not overlap, while
        // 0..1 and 0.99..2 do overlap.
        return otherMax - CONTACT_EPSILON > min && otherMin + CONTACT_EPSILON < max;
    }

    private static double clip(
            final double distance,
            final double min,
            final double max,
            final double otherMin,
            final double otherMax,
            final boolean overlapping
    ) {
        if (!overlapping) {
            return distance;
        }
        if (distance > 0.0D) {
            final double gap = otherMin - max;
            // A box the moving face already entered by no more than the epsilon is a contact: the move stops there.
            return gap >= -CONTACT_EPSILON && gap < distance ? Math.max(0.0D, gap) : distance;
        }
        // Negative moves mirror the positive case. The gap runs from the other box's top to this
        // box's bottom and is clamped to at most zero.
        final double gap = otherMax - min;
        return gap <= CONTACT_EPSILON && gap > distance ? Math.min(0.0D, gap) : distance;
    }
}
