/*
 * Replacement of extended ViaBedrock's CameraFollowRuntime, written from the mod's calls: places the boom camera at the
 * state's radius behind the followed actor, turned by player input, pulled in front of blocks the world reports.
 */
package net.raphimc.viabedrock.api.model;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

public final class CameraFollowRuntime {
    /// Blocks per second the boom grows back after an obstruction; it shrinks at once.
    private static final float RETURN_SPEED = 8.0F;
    /// Distance kept between the camera and the block it hit.
    private static final float WALL_MARGIN = 0.2F;

    private CameraFollowState state;
    private UUID lifetime;
    private float inputPitch;
    private float inputYaw;
    private float distance = Float.POSITIVE_INFINITY;
    private CameraPose.Vector position;
    private float pitch;
    private float yaw;

    public void accept(final CameraFollowState state) {
        if (this.state == null || this.state.sequence() != state.sequence()) {
            inputPitch = 0.0F;
            inputYaw = 0.0F;
            lifetime = null;
            distance = Float.POSITIVE_INFINITY;
        }
        this.state = state;
    }

    public void input(final long sequence, final float pitchDelta, final float yawDelta) {
        if (state != null && state.sequence() == sequence) {
            inputPitch = Math.clamp(inputPitch + pitchDelta, -90.0F - state.pitch(), 90.0F - state.pitch());
            inputYaw += yawDelta;
        }
    }

    public void advance(final float delta, final Actor local, final Function<Long, Actor> actors, final World world) {
        position = null;
        if (state == null) {
            return;
        }
        final Actor actor = state.actorUniqueId() == null ? local : actors.apply(state.actorUniqueId());
        if (actor == null) {
            return;
        }
        if (lifetime == null) {
            lifetime = actor.lifetime();
        } else if (!Objects.equals(lifetime, actor.lifetime())) {
            state = null; // the followed actor was replaced by another one with the same id
            return;
        }
        final Sample sample = actor.sample();
        if (sample == null) {
            return;
        }

        final CameraPose.Vector pivot = new CameraPose.Vector(
                sample.center().x() + state.offset().x(),
                sample.center().y() + state.offset().y(),
                sample.center().z() + state.offset().z()
        );
        pitch = Math.clamp(state.pitch() + inputPitch, -90.0F, 90.0F);
        yaw = sample.yaw() + state.yaw() + inputYaw;
        final CameraPose.Vector forward = ModelSupport.direction(pitch, yaw);
        final float radius = Math.max(0.0F, state.radius());
        final CameraPose.Vector hit = world.cast(pivot, along(pivot, forward, -radius));
        final float reach = hit == null ? radius : Math.max(0.0F, (float) Math.sqrt(
                square(hit.x() - pivot.x()) + square(hit.y() - pivot.y()) + square(hit.z() - pivot.z())
        ) - WALL_MARGIN);
        distance = Math.min(reach, distance + Math.max(0.0F, delta) * RETURN_SPEED);
        final CameraPose.Vector placed = along(pivot, forward, -distance);
        position = world.insideSolidBlock(placed) ? pivot : placed;
    }

    /// The camera pose for the camera instruction of this sequence, or null when none is placed for it.
    public CameraPose active(final long sequence, final float fov, final int renderingMode) {
        if (state == null || state.sequence() != sequence || position == null) {
            return null;
        }
        return CameraPose.fromDegrees(position, pitch, yaw, fov, renderingMode);
    }

    public void clear() {
        state = null;
        lifetime = null;
        inputPitch = 0.0F;
        inputYaw = 0.0F;
        distance = Float.POSITIVE_INFINITY;
        position = null;
    }

    private static CameraPose.Vector along(final CameraPose.Vector from, final CameraPose.Vector direction, final float length) {
        return new CameraPose.Vector(from.x() + direction.x() * length, from.y() + direction.y() * length, from.z() + direction.z() * length);
    }

    private static float square(final float value) {
        return value * value;
    }

    /// A followed actor: its lifetime id and where it is this frame (null when unknown).
    public record Actor(UUID lifetime, Sample sample) {
    }

    /// An actor's position, its centre and its yaw in Java degrees.
    public record Sample(CameraPose.Vector position, CameraPose.Vector center, float yaw) {
    }

    /// The blocks around the camera.
    public interface World {
        boolean insideSolidBlock(CameraPose.Vector position);

        /// The first point where the segment hits a block, or null.
        CameraPose.Vector cast(CameraPose.Vector start, CameraPose.Vector end);
    }
}
