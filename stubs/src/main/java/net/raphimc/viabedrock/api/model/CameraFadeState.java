/*
 * Replacement of extended ViaBedrock's CameraFadeState, written from the mod's calls: a screen fade colour with its
 * alpha keyframes (fade-in, hold, fade-out) and the seconds already elapsed, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.List;

public record CameraFadeState(float red, float green, float blue, List<Point> points, float elapsed) {
    public static final CameraFadeState EMPTY = new CameraFadeState(0.0F, 0.0F, 0.0F, List.of(), 0.0F);

    public static final Type<CameraFadeState> TYPE = new Type<>(CameraFadeState.class) {
        @Override
        public CameraFadeState read(final ByteBuf buffer) {
            return new CameraFadeState(
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    ModelSupport.readList(buffer, b -> new Point(b.readFloat(), b.readFloat())),
                    buffer.readFloat()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CameraFadeState value) {
            buffer.writeFloat(value.red());
            buffer.writeFloat(value.green());
            buffer.writeFloat(value.blue());
            ModelSupport.writeList(buffer, value.points(), (b, point) -> {
                b.writeFloat(point.time());
                b.writeFloat(point.alpha());
            });
            buffer.writeFloat(value.elapsed());
        }
    };

    public CameraFadeState {
        points = List.copyOf(points);
    }

    /// The alpha at the given second, linear between the keyframes (sorted by time), held at the ends.
    public float alpha(final float elapsed) {
        if (points.isEmpty()) {
            return 0.0F;
        }
        Point previous = points.getFirst();
        if (elapsed <= previous.time()) {
            return previous.alpha();
        }
        for (final Point point : points) {
            if (elapsed <= point.time()) {
                final float span = point.time() - previous.time();
                final float t = span <= 0.0F ? 1.0F : (elapsed - previous.time()) / span;
                return previous.alpha() + (point.alpha() - previous.alpha()) * t;
            }
            previous = point;
        }
        return previous.alpha();
    }

    /// A keyframe: the alpha at a second of the fade.
    public record Point(float time, float alpha) {
    }
}
