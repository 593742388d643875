/*
 * Replacement of extended ViaBedrock's CameraTrackingRuntime, written from the mod's calls: moves the free camera along
 * the spline (linear between its points) and turns it to the tracked actor, or along the path when none is tracked.
 */
package net.raphimc.viabedrock.api.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongFunction;

public final class CameraTrackingRuntime {
    private CameraTrackingState tracking;
    private CameraSplineState spline;
    private float splineTime;
    private UUID targetLifetime;
    private CameraPose.Vector target;

    public void accept(final CameraTrackingState state) {
        if (tracking == null || tracking.targetUniqueId() != state.targetUniqueId()) {
            targetLifetime = null;
        }
        tracking = state;
    }

    public void accept(final CameraSplineState state) {
        spline = state;
        splineTime = state.elapsed();
    }

    public void advance(final float delta, final LongFunction<Actor> actors) {
        target = null;
        if (spline != null) {
            splineTime += Math.max(0.0F, delta);
        }
        if (tracking == null) {
            return;
        }
        final Actor actor = actors.apply(tracking.targetUniqueId());
        if (actor == null) {
            return;
        }
        if (targetLifetime == null) {
            targetLifetime = actor.lifetime();
        }
        final CameraTargetTracker.Sample sample = actor.sample();
        if (sample == null || !Objects.equals(targetLifetime, actor.lifetime())) {
            return;
        }
        final double yaw = Math.toRadians(sample.yaw());
        final CameraPose.Vector offset = tracking.targetOffset();
        target = new CameraPose.Vector(
                sample.center().x() + (float) (offset.x() * Math.cos(yaw) - offset.z() * Math.sin(yaw)),
                sample.center().y() + offset.y(),
                sample.center().z() + (float) (offset.x() * Math.sin(yaw) + offset.z() * Math.cos(yaw))
        );
    }

    /// The camera pose for the camera instruction of this sequence, or null when neither path nor target gives one.
    public CameraPose active(final long sequence, final float fov, final int renderingMode) {
        final boolean tracked = tracking != null && tracking.sequence() == sequence;
        final boolean moving = spline != null && spline.sequence() == sequence && !spline.points().isEmpty();
        if (!tracked && !moving) {
            return null;
        }
        final CameraPose.Vector position = moving ? point(spline, splineTime) : tracking.position();
        if (tracked && target != null) {
            return ModelSupport.facing(position, target, fov, renderingMode);
        }
        if (!moving || spline.points().size() < 2) {
            return null;
        }
        final List<CameraPose.Vector> points = spline.points();
        final int index = segment(spline, splineTime);
        final CameraPose.Vector a = points.get(index);
        final CameraPose.Vector b = points.get(index + 1);
        return ModelSupport.facing(position, new CameraPose.Vector(
                position.x() + b.x() - a.x(), position.y() + b.y() - a.y(), position.z() + b.z() - a.z()
        ), fov, renderingMode);
    }

    public void clear() {
        tracking = null;
        spline = null;
        splineTime = 0.0F;
        targetLifetime = null;
        target = null;
    }

    /// Where the path is at the time, linear between its points which are spread evenly over the duration.
    private static CameraPose.Vector point(final CameraSplineState spline, final float time) {
        final List<CameraPose.Vector> points = spline.points();
        if (points.size() == 1) {
            return points.getFirst();
        }
        final int index = segment(spline, time);
        final float t = progress(spline, time) * (points.size() - 1) - index;
        final CameraPose.Vector a = points.get(index);
        final CameraPose.Vector b = points.get(index + 1);
        return new CameraPose.Vector(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t);
    }

    private static int segment(final CameraSplineState spline, final float time) {
        return Math.min((int) (progress(spline, time) * (spline.points().size() - 1)), spline.points().size() - 2);
    }

    private static float progress(final CameraSplineState spline, final float time) {
        return spline.duration() <= 0.0F ? 1.0F : Math.clamp(time / spline.duration(), 0.0F, 1.0F);
    }

    /// A tracked actor: its lifetime id and where it is this frame (null when unknown).
    public record Actor(UUID lifetime, CameraTargetTracker.Sample sample) {
    }
}
