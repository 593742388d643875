/*
 * Replacement of extended ViaBedrock's CameraFovTimeline, written from the mod's calls: eases the field of view from the
 * rendered value to the command's target over the command's duration.
 */
package net.raphimc.viabedrock.api.model;

public final class CameraFovTimeline {
    private CameraFovState.Transition transition = CameraFovState.Transition.EMPTY;
    private float normal = Float.NaN;

    public CameraFovState.Transition state() {
        return transition;
    }

    public void restore(final CameraFovState.Transition transition) {
        this.transition = transition;
    }

    public void apply(final CameraFovState.Command command, final CameraFovState.Value rendered, final CameraFovState.Value normal) {
        this.normal = normal.radians();
        this.transition = new CameraFovState.Transition(rendered, command.target(), command.duration(), 0.0F, command.ease());
    }

    /// The fov after delta more seconds, or null when no server fov applies (none set, or eased back to the local one).
    public CameraFovState.Value advance(final float delta) {
        final CameraFovState.Transition current = transition;
        if (current.to() == null) {
            return null;
        }
        final float elapsed = current.elapsed() + (Float.isFinite(delta) ? Math.max(0.0F, delta) : 0.0F);
        transition = new CameraFovState.Transition(current.from(), current.to(), current.duration(), elapsed, current.ease());
        final float t = current.duration() <= 0.0F ? 1.0F : Math.min(1.0F, elapsed / current.duration());
        if (t >= 1.0F && current.to().local()) {
            transition = CameraFovState.Transition.EMPTY;
            return null;
        }
        final float to = resolve(current.to());
        final float from = current.from() == null ? to : resolve(current.from());
        return CameraFovState.Value.constant(from + (to - from) * current.ease().apply(t));
    }

    private float resolve(final CameraFovState.Value value) {
        return value.local() && Float.isFinite(normal) ? normal : value.radians();
    }
}
