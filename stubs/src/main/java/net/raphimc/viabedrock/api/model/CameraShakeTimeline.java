/*
 * Replacement of extended ViaBedrock's CameraShakeTimeline, written from the mod's calls: keeps the running shakes and
 * gives a deterministic oscillation from the seed and each shake's elapsed time.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

public final class CameraShakeTimeline {
    /// Offset per unit of intensity: blocks for positional shakes, radians for rotational ones.
    private static final float[] AMPLITUDE = {0.05F, 0.02F};
    /// Oscillation frequency in hertz of the x, y and z axes.
    private static final float[] FREQUENCY = {7.0F, 9.0F, 11.0F};

    private final List<CameraShakeState.Shake> shakes = new ArrayList<>();
    private long seed;

    public void apply(final CameraShakeState.Command command, final long seed) {
        this.seed = seed;
        if (command.stop()) {
            shakes.clear();
        } else if (command.duration() > 0.0F && command.intensity() > 0.0F) {
            shakes.add(new CameraShakeState.Shake(command.type(), command.intensity(), command.duration(), 0.0));
        }
    }

    public void restore(final CameraShakeState.Snapshot snapshot) {
        seed = snapshot.seed();
        shakes.clear();
        shakes.addAll(snapshot.shakes());
    }

    public void advance(final double delta) {
        final double step = Double.isFinite(delta) ? Math.max(0.0, delta) : 0.0;
        shakes.replaceAll(shake -> new CameraShakeState.Shake(shake.type(), shake.intensity(), shake.duration(), shake.elapsed() + step));
        shakes.removeIf(shake -> shake.elapsed() >= shake.duration());
    }

    public CameraShakeState.Snapshot snapshot() {
        return new CameraShakeState.Snapshot(seed, shakes);
    }

    /// The summed offset of the running shakes of a type (0 positional, 1 rotational).
    public CameraPose.Vector offset(final int type) {
        final float[] axes = new float[3];
        for (int i = 0; i < shakes.size(); i++) {
            final CameraShakeState.Shake shake = shakes.get(i);
            if (shake.type() != type || type < 0 || type >= AMPLITUDE.length) {
                continue;
            }
            final long bits = (seed * 31L + i) * 0x9E3779B97F4A7C15L;
            for (int axis = 0; axis < 3; axis++) {
                final double phase = ((bits >>> (axis * 16)) & 0xFFFF) / 65536.0 * 2.0 * Math.PI;
                axes[axis] += (float) (shake.intensity() * AMPLITUDE[type] * Math.sin(shake.elapsed() * FREQUENCY[axis] * 2.0 * Math.PI + phase));
            }
        }
        return new CameraPose.Vector(axes[0], axes[1], axes[2]);
    }

    public void clear() {
        shakes.clear();
        seed = 0L;
    }
}
