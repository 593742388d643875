/*
 * Replacement of extended ViaBedrock's CameraPoseTimeline, written from the mod's calls: eases the camera from the pose
 * it began at to the (possibly moving) target pose over the given duration.
 */
package net.raphimc.viabedrock.api.model;

public final class CameraPoseTimeline {
    private CameraPose start;
    private float duration;
    private float elapsed;
    private CameraPose.Ease ease = CameraPose.Ease.LINEAR;

    public void begin(final CameraPose from, final float duration, final CameraPose.Ease ease) {
        this.start = from;
        this.duration = Float.isFinite(duration) ? Math.max(0.0F, duration) : 0.0F;
        this.elapsed = 0.0F;
        this.ease = ease == null ? CameraPose.Ease.LINEAR : ease;
    }

    /// The pose after delta more seconds; when facing is given the eased position looks at that point.
    public CameraPose advance(final float delta, final CameraPose target, final CameraPose.Vector facing) {
        elapsed += Float.isFinite(delta) ? Math.max(0.0F, delta) : 0.0F;
        final float t = start == null || duration <= 0.0F ? 1.0F : ease.apply(Math.min(1.0F, elapsed / duration));
        final CameraPose from = start == null ? target : start;
        final CameraPose.Vector position = lerp(from.position(), target.position(), t);
        final float fov = from.fov() + (target.fov() - from.fov()) * t;
        final CameraPose faced = facing != null ? ModelSupport.facing(position, facing, fov, target.renderingMode()) : null;
        if (faced != null) {
            return faced;
        }
        final CameraPose.Vector a = from.orientation().angles();
        final CameraPose.Vector b = target.orientation().angles();
        final CameraPose.Vector angles = new CameraPose.Vector(angle(a.x(), b.x(), t), angle(a.y(), b.y(), t), angle(a.z(), b.z(), t));
        return new CameraPose(position, new CameraPose.Orientation(angles), fov, target.renderingMode());
    }

    private static CameraPose.Vector lerp(final CameraPose.Vector a, final CameraPose.Vector b, final float t) {
        return new CameraPose.Vector(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t);
    }

    /// Eases along the shorter way around the circle.
    private static float angle(final float from, final float to, final float t) {
        return from + (float) Math.IEEEremainder(to - from, 2.0 * Math.PI) * t;
    }
}
