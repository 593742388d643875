/*
 * Builds local x, y and z axes for a particle quad from a facing mode, the camera matrix, the
 * emitter matrix, a relative position vector and a direction. basis dispatches on the mode to one
 * of four constructions: camera-aligned, look-at, direction-aligned or emitter-aligned. Except for
 * the emitter modes, a construction falls back to identity axes or zero vectors when its input is
 * too short to normalize. Basis can then rotate the axes within their x/y plane and map quad
 * points and sizes into world space.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class BedrockParticleFacing {
    /**
     * The gap between 1 and the next float, used as the near-zero threshold for angles and
     * lengths.
     */
    private static final float EPSILON = Math.ulp(1F);
    private static final float MIN_DIRECTION = 0.0001F;
    /**
     * A direction whose y exceeds this in magnitude counts as vertical, where crossing it with
     * world up gives almost nothing.
     */
    private static final float POLE = 0.999F;
    /**
     * PLANE_COSINE is tiny, so terms scaled by it barely move the emitter-plane axes, and
     * PLANE_SINE leaves an axis almost unchanged.
     */
    private static final float PLANE_COSINE = 4.371139e-08F;
    private static final float PLANE_SINE = 0.99999994F;

    enum Mode {
        ROTATE_XYZ,
        ROTATE_Y,
        LOOKAT_XYZ,
        LOOKAT_Y,
        LOOKAT_DIRECTION,
        DIRECTION_X,
        DIRECTION_Y,
        DIRECTION_Z,
        EMITTER_TRANSFORM_XY,
        EMITTER_TRANSFORM_XZ,
        EMITTER_TRANSFORM_YZ;

        /**
         * Compares the value with each constant's lower-case name exactly, so "lookat_y" gives
         * LOOKAT_Y while "LOOKAT_Y" or "lookat-y" throws.
         */
        static Mode read(String value) throws IOException {
            for (var mode : values()) {
                if (mode.name().toLowerCase(Locale.ROOT).equals(value)) {
                    return mode;
                }
            }
            throw new IOException("Unsupported particle facing mode: " + value);
        }
    }

    /** Local x, y and z axes in world space. */
    record Basis(Vector3f x, Vector3f y, Vector3f z) {
        private static Basis identity() {
            return new Basis(
                    new Vector3f(1F, 0F, 0F),
                    new Vector3f(0F, 1F, 0F),
                    new Vector3f(0F, 0F, 1F)
            );
        }

        /**
         * Rotates x and y about z by the angle and leaves z as is; near-zero angles return this
         * same instance. At 90 degrees cosine is 0 and sine is 1, so the new x is the old y and
         * the new y is the old x negated.
         */
        Basis rotate(float degrees) {
            if (Math.abs(degrees) <= EPSILON) {
                return this;
            }
            var radians = degrees * Mth.DEG_TO_RAD;
            var cosine = (float) Math.cos(radians);
            var sine = (float) Math.sin(radians);
            return new Basis(
                    new Vector3f(x).mul(cosine).add(new Vector3f(y).mul(sine)),
                    new Vector3f(x).mul(-sine).add(new Vector3f(y).mul(cosine)),
                    new Vector3f(z)
            );
        }

        /**
         * World offset of a quad point that sits x along the x axis and y along the y axis.
         */
        Vector3f point(float x, float y) {
            return new Vector3f(this.x).mul(x).add(new Vector3f(this.y).mul(y));
        }

        /**
         * Axis-aligned size covered by x times width and y times height, found by summing absolute
         * components; with identity axes, width 2 and height 3 give (2, 3, 0).
         */
        Vector3f extent(float width, float height) {
            return new Vector3f(
                    Math.abs(x.x * width) + Math.abs(y.x * height),
                    Math.abs(x.y * width) + Math.abs(y.y * height),
                    Math.abs(x.z * width) + Math.abs(y.z * height)
            );
        }

        boolean finite() {
            return x.isFinite() && y.isFinite() && z.isFinite();
        }
    }

    /**
     * ROTATE_XYZ copies the camera axes. ROTATE_Y keeps only the horizontal part of the camera's z
     * axis and takes world up as y, falling back to identity when that axis is vertical.
     */
    static Basis basis(Mode mode, Vector3f relative, Vector3f direction,
                       BedrockParticleAttachment.Matrix camera,
                       BedrockParticleAttachment.Matrix emitter) {
        return switch (mode) {
            case ROTATE_XYZ -> columns(camera);
            case ROTATE_Y -> {
                // columns returns fresh vectors, so clearing y here leaves the camera matrix
                // untouched.
                var forward = columns(camera).z;
                forward.y = 0F;
                var length = (float) Math.sqrt(forward.x * forward.x + forward.z * forward.z);
                if (length <= EPSILON) {
                    yield Basis.identity();
                }
                forward.mul(1F / length);
                yield new Basis(new Vector3f(forward.z, 0F, -forward.x),
                        new Vector3f(0F, 1F, 0F), forward);
            }
            case LOOKAT_XYZ -> lookAt(relative);
            case LOOKAT_Y -> lookAt(new Vector3f(relative.x, 0F, relative.z));
            // x is the direction exactly as given, and y is the normalized cross of the view
            // vector with it. If the direction is parallel to the view, y becomes a zero vector.
            case LOOKAT_DIRECTION -> {
                var length = length(relative);
                if (length <= EPSILON) {
                    yield Basis.identity();
                }
                var view = new Vector3f(relative).negate().mul(1F / length);
                var x = new Vector3f(direction);
                var y = normalized(view.cross(x));
                yield new Basis(x, y, new Vector3f(x).cross(y));
            }
            case DIRECTION_X, DIRECTION_Y, DIRECTION_Z -> along(mode, direction);
            case EMITTER_TRANSFORM_XY, EMITTER_TRANSFORM_XZ, EMITTER_TRANSFORM_YZ ->
                    emitter(mode, emitter);
        };
    }

    /**
     * Maps the vector through the matrix's direction transform and normalizes it. A result shorter
     * than MIN_DIRECTION becomes a zero vector instead of being divided by a near-zero length.
     */
    static Vector3f direction(BedrockParticleAttachment.Matrix matrix, Vector3f value) {
        var result = matrix.direction(new Vector3f(value));
        var length = (float) Math.sqrt(
                result.x * result.x + result.y * result.y + result.z * result.z);
        return length < MIN_DIRECTION ? result.zero() : result.div(length);
    }

    /**
     * Normalizes the emitter's three axis columns. XY keeps them as they are. XZ uses roughly x,
     * -z and y, laying the quad in the emitter's x/z plane, and YZ uses roughly -z, y and x.
     */
    static Basis emitter(Mode mode, BedrockParticleAttachment.Matrix matrix) {
        var columns = columns(matrix);
        var x = unitColumn(columns.x);
        var y = unitColumn(columns.y);
        var z = unitColumn(columns.z);
        if (mode == Mode.EMITTER_TRANSFORM_XZ) {
            return new Basis(
                    new Vector3f(x).mul(PLANE_SINE).add(new Vector3f(y).mul(0F)).add(new Vector3f(z).mul(0F)),
                    new Vector3f(x).mul(0F).sub(new Vector3f(y).mul(PLANE_COSINE)).sub(z),
                    new Vector3f(x).mul(0F).add(y).sub(new Vector3f(z).mul(PLANE_COSINE))
            );
        }
        if (mode == Mode.EMITTER_TRANSFORM_YZ) {
            return new Basis(
                    new Vector3f(y).mul(0F).sub(new Vector3f(x).mul(PLANE_COSINE)).sub(z),
                    new Vector3f(x).mul(0F).add(new Vector3f(y).mul(PLANE_SINE)).add(new Vector3f(z).mul(0F)),
                    new Vector3f(y).mul(0F).add(x).sub(new Vector3f(z).mul(PLANE_COSINE))
            );
        }
        return new Basis(x, y, z);
    }

    /**
     * z points along the negated relative vector, x is perpendicular to world up and z, and y is z
     * cross x. When relative is vertical, the cross with up falls below MIN_DIRECTION, so x and y
     * come out as zero vectors.
     */
    private static Basis lookAt(Vector3f relative) {
        var length = length(relative);
        if (length <= EPSILON) {
            return Basis.identity();
        }
        var z = new Vector3f(relative).negate().mul(1F / length);
        var x = normalized(new Vector3f(0F, 1F, 0F).cross(z));
        return new Basis(x, new Vector3f(z).cross(x), z);
    }

    /**
     * Puts the normalized direction on the axis named by the mode and builds the other axes from
     * other, which is axis cross up. For direction (1, 0, 0) under DIRECTION_X, other is (0, 0, 1)
     * and y is other cross axis, (0, 1, 0), giving identity axes. Near-vertical directions use a
     * fixed helper and (0, 0, 1) instead.
     */
    private static Basis along(Mode mode, Vector3f direction) {
        var axis = normalized(new Vector3f(direction));
        Vector3f other;
        if (axis.y > POLE) {
            other = new Vector3f(1F, 0F, 0F);
        } else if (axis.y < -POLE) {
            other = new Vector3f(-1F, -0F, -0F);
        } else {
            other = normalized(new Vector3f(axis).cross(0F, 1F, 0F));
        }
        return switch (mode) {
            case DIRECTION_X -> Math.abs(axis.y) > POLE
                    ? new Basis(axis, other, new Vector3f(0F, 0F, 1F))
                    : new Basis(axis, new Vector3f(other).cross(axis), other);
            case DIRECTION_Y -> Math.abs(axis.y) > POLE
                    ? new Basis(other, axis, new Vector3f(0F, 0F, 1F))
                    : new Basis(other, axis, new Vector3f(other).cross(axis));
            case DIRECTION_Z -> {
                // negate works in place on other, which is not used again afterwards.
                var x = Math.abs(axis.y) > POLE ? other : other.negate();
                yield new Basis(x,
                        Math.abs(axis.y) > POLE ? new Vector3f(0F, 0F, 1F) : new Vector3f(axis).cross(x),
                        axis);
            }
            // basis only calls this method for the three DIRECTION modes.
            default -> throw new IllegalArgumentException("Invalid direction facing mode");
        };
    }

    /**
     * Takes elements 0–2, 4–6 and 8–10 of the matrix values as the x, y and z axes, ignoring the
     * fourth entry of each group of four and the last group.
     */
    private static Basis columns(BedrockParticleAttachment.Matrix matrix) {
        var values = matrix.values();
        return new Basis(
                new Vector3f(values[0], values[1], values[2]),
                new Vector3f(values[4], values[5], values[6]),
                new Vector3f(values[8], values[9], values[10])
        );
    }

    private static Vector3f unitColumn(Vector3f value) {
        return value.mul(1F / (float) Math.sqrt(
                value.x * value.x + value.y * value.y + value.z * value.z));
    }

    private static float length(Vector3f value) {
        return (float) Math.sqrt(value.z * value.z + value.y * value.y + value.x * value.x);
    }

    /**
     * Normalizes the argument in place, so callers pass copies; too-short vectors become zero.
     */
    private static Vector3f normalized(Vector3f value) {
        var length = length(value);
        return length < MIN_DIRECTION ? value.zero() : value.div(length);
    }
}
