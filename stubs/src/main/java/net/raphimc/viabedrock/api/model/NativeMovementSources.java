/*
 * Replacement of extended ViaBedrock's NativeMovementSources, written from the mod's calls: an actor's latest movement
 * command and how far the move toward it has come (each physics tick covers 1/remaining of the rest).
 */
package net.raphimc.viabedrock.api.model;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class NativeMovementSources {
    private final ActorSpatialCommand command;
    private Interpolation interpolation = Interpolation.EMPTY;

    NativeMovementSources(final ActorSpatialCommand command) {
        this.command = command;
    }

    public ActorSpatialCommand command() {
        return command;
    }

    public Interpolation interpolation() {
        return interpolation;
    }

    /// Where the actor is after the physics tick that started at the given interpolation, or null without a target.
    public Position3f position(final Interpolation interpolation) {
        final Position3f target = command.position();
        if (target == null || interpolation.from() == null || interpolation.remaining() <= 1) {
            return target;
        }
        final Position3f from = interpolation.from();
        final float t = 1.0F / interpolation.remaining();
        return new Position3f(
                from.x() + (target.x() - from.x()) * t,
                from.y() + (target.y() - from.y()) * t,
                from.z() + (target.z() - from.z()) * t
        );
    }

    /// Starts the next physics tick from the actor's current Bedrock position.
    public void beforePhysics(final Position3f current) {
        final int remaining = interpolation.from() == null ? command.interpolationSteps() : Math.max(0, interpolation.remaining() - 1);
        interpolation = new Interpolation(current, remaining);
    }

    /// The box of an actor whose Bedrock position (feet + originOffset) is point; IllegalArgumentException when unusable.
    public static CollisionContact.Box bounds(final Position3f point, final float width, final float height, final float originOffset) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || width < 0.0F || height < 0.0F || !Float.isFinite(originOffset)
                || !Float.isFinite(point.x()) || !Float.isFinite(point.y()) || !Float.isFinite(point.z())) {
            throw new IllegalArgumentException("Unusable actor bounds at " + point);
        }
        final double half = width / 2.0;
        final double feet = point.y() - originOffset;
        return new CollisionContact.Box(point.x() - half, feet, point.z() - half, point.x() + half, feet + height, point.z() + half);
    }

    /// The position a physics tick started from and the ticks then left to reach the command's position.
    public record Interpolation(Position3f from, int remaining) {
        public static final Interpolation EMPTY = new Interpolation(null, 0);
    }
}
