/*
 * Holds the transforms that a Bedrock particle emitter needs to follow what it is attached to.
 * Each attachment has a yaw-rotating matrix, a second "fixed" matrix, an optional locator matrix,
 * and an offset added only for actor attachments. matrix(positionSpace, rotatingSpace) chooses
 * among them: the locator wins in position space, otherwise rotating or fixed is used, with
 * translation removed when only directions are wanted. Actor attachments come from the public
 * constructor and carry bounds and query values. Registry attachments interpolate position and yaw
 * across a tick and have no bounds or queries.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Carries enough source context for Bedrock particles attached to moving entities.
 */
public final class BedrockParticleAttachment {
    /**
     * For actors, fixed is built with yaw 0, which actor() turns into a half-turn about Y. For
     * registry attachments, fixed has no rotation at all. Both share the position of the rotating
     * matrix.
     */
    private final Matrix rotating;
    private final Matrix fixed;
    private final Matrix locator;
    private final AABB bounds;
    private final Map<String, Object> queries;
    private final Vec3 offset;
    private final boolean actor;

    public BedrockParticleAttachment(
        final Vec3 position,
        final float yaw,
        final Matrix4fc locator,
        final AABB bounds,
        final Map<String, Object> queries
    ) {
        this(Matrix.actor(position, yaw), Matrix.actor(position, 0f),
            locator, bounds, queries, true);
    }

    private BedrockParticleAttachment(
        final Matrix rotating,
        final Matrix fixed,
        final Matrix4fc locator,
        final AABB bounds,
        final Map<String, Object> queries,
        final boolean actor
    ) {
        this.rotating = rotating;
        this.fixed = fixed;
        // The locator is copied into a Matrix of its own, so later changes to the caller's matrix
        // don't reach it. A non-finite element throws IllegalArgumentException here.
        this.locator = locator == null ? null : new Matrix(locator.get(new float[16]));
        this.bounds = bounds;
        // Map.copyOf makes an unmodifiable copy and rejects null keys or values.
        this.queries = Map.copyOf(queries);
        this.offset = Vec3.ZERO;
        this.actor = actor;
    }

    private BedrockParticleAttachment(
        final BedrockParticleAttachment source,
        final Vec3 offset
    ) {
        this.rotating = source.rotating;
        this.fixed = source.fixed;
        this.locator = source.locator;
        this.bounds = source.bounds;
        this.queries = source.queries;
        this.offset = offset;
        this.actor = source.actor;
    }

    public static BedrockParticleAttachment registry(
        final Vec3 previousPosition,
        final Vec3 currentPosition,
        final float previousYaw,
        final float currentYaw,
        final float partialTick,
        final Matrix4fc locator
    ) {
        final Matrix rotating = Matrix.registry(previousPosition, currentPosition,
            previousYaw, currentYaw, partialTick, true);
        final Matrix fixed = Matrix.registry(previousPosition, currentPosition,
            previousYaw, currentYaw, partialTick, false);
        return new BedrockParticleAttachment(rotating, fixed, locator, null, Map.of(), false);
    }

    boolean hasActor() {
        return actor;
    }

    /**
     * Children of an actor are anchored at the parent's origin; other children use the offset this
     * attachment was given.
     */
    Vec3 childOffset(final Vec3 parentOrigin) {
        return actor ? parentOrigin : offset;
    }

    /**
     * The copy shares every matrix, the bounds and the queries, and changes only the offset.
     */
    BedrockParticleAttachment withOffset(final Vec3 offset) {
        return new BedrockParticleAttachment(this, offset);
    }

    AABB bounds() {
        return bounds;
    }

    Map<String, Object> queries() {
        return queries;
    }

    /**
     * A locator is used only in position space; direction transforms always fall back to rotating
     * or fixed.
     */
    boolean hasLocator(final boolean positionSpace) {
        return positionSpace && locator != null;
    }

    /**
     * For example, an actor with no locator and offset (0, 1, 0) returns the rotating matrix with
     * one added to its Y translation when both flags are true. With positionSpace false it returns
     * that matrix's rotation alone.
     */
    Matrix matrix(final boolean positionSpace, final boolean rotatingSpace) {
        if (hasLocator(positionSpace)) return locator;
        final Matrix actor = rotatingSpace ? rotating : fixed;
        if (!positionSpace) return actor.withoutTranslation();
        return this.actor ? actor.offset(offset) : actor;
    }

    /** A column-major 4x4 transform with its translation in elements 12 to 14. */
    static final class Matrix {
        static final Matrix IDENTITY = translation(Vec3.ZERO);

        private final float[] values;

        Matrix(final float[] values) {
            // Exactly 16 finite values are required, so every Matrix instance can be multiplied
            // and applied without producing NaN.
            if (values.length != 16) throw new IllegalArgumentException("Invalid particle matrix");
            for (final float value : values) {
                if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite particle matrix");
            }
            // Cloning keeps the matrix immutable even if the caller changes its array later.
            this.values = values.clone();
        }

        static Matrix translation(final Vec3 position) {
            return new Matrix(new float[]{1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                (float) position.x, (float) position.y, (float) position.z, 1f});
        }

        Matrix offset(final Vec3 offset) {
            final float[] translated = values.clone();
            translated[12] += (float) offset.x;
            translated[13] += (float) offset.y;
            translated[14] += (float) offset.z;
            return new Matrix(translated);
        }

        static Matrix registry(
            final Vec3 previous,
            final Vec3 current,
            final float previousYaw,
            final float currentYaw,
            final float partialTick,
            final boolean rotating
        ) {
            float angle = 0f;
            if (rotating) {
                // The yaw change is wrapped into [0, 360) and then shifted back by 180, which
                // gives the shorter way round. For example, previous 350 and current 10 give delta
                // 200, that is +20 degrees. At partialTick 0.5 the yaw becomes 540 % 360 = 180,
                // which is angle 0, the midpoint 360.
                float delta = (currentYaw - previousYaw + 180f) % 360f;
                if (delta < 0f) delta += 360f;
                float yaw = ((delta - 180f) * partialTick + previousYaw + 180f) % 360f;
                if (yaw < 0f) yaw += 360f;
                // yaw is in [0, 360), so the angle is the interpolated yaw in [-180, 180) degrees,
                // converted to radians.
                angle = (yaw - 180f) * (float) (Math.PI / 180d);
            }
            final float cosine = (float) Math.cos(angle);
            final float sine = (float) Math.sin(angle);
            final float x = ((float) current.x - (float) previous.x) * partialTick + (float) previous.x;
            final float y = ((float) current.y - (float) previous.y) * partialTick + (float) previous.y;
            final float z = ((float) current.z - (float) previous.z) * partialTick + (float) previous.z;
            // Column-major rotation about Y: the first column is (cos, 0, -sin), the third is
            // (sin, 0, cos), and the interpolated position goes in the last column.
            return new Matrix(new float[]{cosine, 0f, 0f - sine, 0f,
                0f, 1f - cosine + cosine, 0f, 0f,
                sine, 0f, cosine, 0f,
                x, y, z, 1f});
        }

        static Matrix actor(final Vec3 position, final float yaw) {
            // Yields 180 minus yaw, wrapped into [-180, 180) degrees. For example, yaw 90 gives
            // 270 - 180 = 90 degrees, and yaw 0 gives 0 - 180 = -180 degrees.
            float angle = (180f - yaw + 180f) % 360f;
            if (angle < 0f) angle += 360f;
            angle = (angle - 180f) * (float) (Math.PI / 180d);
            final float cosine = (float) Math.cos(angle);
            final float sine = (float) Math.sin(angle);
            return new Matrix(new float[]{cosine, 0f, 0f - sine, 0f,
                0f, 1f - cosine + cosine, 0f, 0f,
                sine, 0f, cosine, 0f,
                (float) position.x, (float) position.y, (float) position.z, 1f});
        }

        Vec3 origin() {
            return new Vec3(values[12], values[13], values[14]);
        }

        /**
         * Zeroing elements 12 to 14 leaves only the rotation and scale part, for transforming
         * directions.
         */
        Matrix withoutTranslation() {
            final float[] copy = values.clone();
            copy[14] = 0f;
            copy[13] = 0f;
            copy[12] = 0f;
            return new Matrix(copy);
        }

        /**
         * Returns this times right in column-major order, so right is applied to a vector first
         * and this second.
         */
        Matrix multiply(final Matrix right) {
            final float[] result = new float[16];
            for (int column = 0; column < 4; column++) {
                for (int row = 0; row < 4; row++) {
                    final int offset = column * 4;
                    result[offset + row] = values[row] * right.values[offset]
                        + values[4 + row] * right.values[offset + 1]
                        + values[8 + row] * right.values[offset + 2]
                        + values[12 + row] * right.values[offset + 3];
                }
            }
            return new Matrix(result);
        }

        /**
         * Treats the vector as a point with w = 1 and writes the result back into the vector
         * passed in, changing it in place.
         */
        Vector3f position(final Vector3f value) {
            final float x = value.x;
            final float y = value.y;
            final float z = value.z;
            return value.set(values[8] * z + values[12] + (values[4] * y + values[0] * x),
                values[9] * z + values[13] + (values[5] * y + values[1] * x),
                values[10] * z + values[14] + (values[6] * y + values[2] * x));
        }

        /**
         * Same as position but without the translation column, for directions and velocities.
         */
        Vector3f direction(final Vector3f value) {
            final float x = value.x;
            final float y = value.y;
            final float z = value.z;
            return value.set(values[8] * z + (values[4] * y + values[0] * x),
                values[9] * z + (values[5] * y + values[1] * x),
                values[10] * z + (values[6] * y + values[2] * x));
        }

        /**
         * A copy is returned so that callers cannot change the matrix.
         */
        float[] values() {
            return values.clone();
        }
    }
}
