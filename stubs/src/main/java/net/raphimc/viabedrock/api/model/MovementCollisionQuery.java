/*
 * Replacement of extended ViaBedrock's MovementCollisionQuery, written from the mod's calls: whether collision shapes
 * gathered at one position serve another, and which parts of a requested region a gathered region leaves out.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class MovementCollisionQuery {
    /// Largest per-axis distance at which gathered shapes are reused.
    private static final float REUSE_DISTANCE = 1.0E-4F;

    /// Longest motion, per axis, that one collision query covers.
    private static final float MOTION_CAP = 64.0F;

    private MovementCollisionQuery() {
    }

    /// The motion clamped to the cap on each axis; the same instance when no axis exceeds it.
    public static Position3f cap(final Position3f motion) {
        if (Math.abs(motion.x()) <= MOTION_CAP && Math.abs(motion.y()) <= MOTION_CAP && Math.abs(motion.z()) <= MOTION_CAP) {
            return motion;
        }
        return new Position3f(Math.clamp(motion.x(), -MOTION_CAP, MOTION_CAP), Math.clamp(motion.y(), -MOTION_CAP, MOTION_CAP),
                Math.clamp(motion.z(), -MOTION_CAP, MOTION_CAP));
    }

    /// The region a move sweeps: the box stretched by the motion, and upwards by the step height.
    public static CollisionContact.Box bounds(final CollisionContact.Box box, final Position3f motion, final float stepHeight) {
        return new CollisionContact.Box(
                box.minX() + Math.min(0.0F, motion.x()), box.minY() + Math.min(0.0F, motion.y()), box.minZ() + Math.min(0.0F, motion.z()),
                box.maxX() + Math.max(0.0F, motion.x()), box.maxY() + Math.max(0.0F, motion.y()) + stepHeight, box.maxZ() + Math.max(0.0F, motion.z())
        );
    }

    public static boolean reuses(final Position3f captured, final Position3f current) {
        return captured != null && current != null
                && Math.abs(captured.x() - current.x()) <= REUSE_DISTANCE
                && Math.abs(captured.y() - current.y()) <= REUSE_DISTANCE
                && Math.abs(captured.z() - current.z()) <= REUSE_DISTANCE;
    }

    /// The boxes covering the part of requested outside covered (null: nothing covered), at most six.
    public static List<CollisionContact.Box> missing(final CollisionContact.Box requested, final CollisionContact.Box covered) {
        if (covered == null
                || requested.maxX() <= covered.minX() || requested.minX() >= covered.maxX()
                || requested.maxY() <= covered.minY() || requested.minY() >= covered.maxY()
                || requested.maxZ() <= covered.minZ() || requested.minZ() >= covered.maxZ()) {
            return List.of(requested);
        }
        final List<CollisionContact.Box> missing = new ArrayList<>();
        if (requested.minX() < covered.minX()) {
            missing.add(new CollisionContact.Box(requested.minX(), requested.minY(), requested.minZ(), covered.minX(), requested.maxY(), requested.maxZ()));
        }
        if (requested.maxX() > covered.maxX()) {
            missing.add(new CollisionContact.Box(covered.maxX(), requested.minY(), requested.minZ(), requested.maxX(), requested.maxY(), requested.maxZ()));
        }
        final double minX = Math.max(requested.minX(), covered.minX());
        final double maxX = Math.min(requested.maxX(), covered.maxX());
        if (requested.minY() < covered.minY()) {
            missing.add(new CollisionContact.Box(minX, requested.minY(), requested.minZ(), maxX, covered.minY(), requested.maxZ()));
        }
        if (requested.maxY() > covered.maxY()) {
            missing.add(new CollisionContact.Box(minX, covered.maxY(), requested.minZ(), maxX, requested.maxY(), requested.maxZ()));
        }
        final double minY = Math.max(requested.minY(), covered.minY());
        final double maxY = Math.min(requested.maxY(), covered.maxY());
        if (requested.minZ() < covered.minZ()) {
            missing.add(new CollisionContact.Box(minX, minY, requested.minZ(), maxX, maxY, covered.minZ()));
        }
        if (requested.maxZ() > covered.maxZ()) {
            missing.add(new CollisionContact.Box(minX, minY, covered.maxZ(), maxX, maxY, requested.maxZ()));
        }
        return missing;
    }
}
