/*
 * Reads a Bedrock emitter shape component into Molang programs and samples spawn points and
 * directions from it. read() accepts at most one emitter_shape component, defaults to a point, and
 * checks the direction, box and disc plane settings. sample() dispatches on the kind to point,
 * box, rounded (sphere or disc) or entity-box sampling. Each of these evaluates the programs in
 * the given BedrockMolang environment and draws from the given random source. Computed directions
 * go through normalize, which collapses near-zero vectors to zero.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.random.RandomGenerator;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

record BedrockParticleShape(Kind kind, List<BedrockMolang.Program> offset, List<BedrockMolang.Program> dimensions,
                            BedrockMolang.Program radius, List<BedrockMolang.Program> normal, Direction mode, List<BedrockMolang.Program> direction,
                            boolean surface) {
    /**
     * Every kind is checked, so two shape components throw. With none, the kind stays POINT with
     * an empty object and every field takes its default.
     */
    static BedrockParticleShape read(final JsonObject components) throws IOException {
        Kind kind = Kind.POINT;
        JsonObject value = new JsonObject();
        boolean found = false;
        for (final Kind candidate : Kind.values()) {
            final String name = "minecraft:emitter_shape_" + candidate.name().toLowerCase(Locale.ROOT);
            if (components.has(name)) {
                if (found) {
                    throw new IOException("Ambiguous particle shape");
                }
                kind = candidate;
                value = components.getAsJsonObject(name);
                found = true;
            }
        }

        final boolean point = kind == Kind.POINT || kind == Kind.CUSTOM;
        final JsonElement direction = value.get("direction");
        // When direction is missing, point and custom shapes use CUSTOM and the others use
        // OUTWARDS. An array is always CUSTOM. A string is accepted only as inwards or outwards on
        // non-point shapes, so "inwards" on a point shape, a number or any other string becomes
        // null and throws below.
        final Direction mode = direction == null ? (point ? Direction.CUSTOM : Direction.OUTWARDS)
            : direction.isJsonArray() ? Direction.CUSTOM
                : point || !direction.isJsonPrimitive() || !direction.getAsJsonPrimitive().isString() ? null
                    : switch (direction.getAsString()) {
                    case "inwards" -> Direction.INWARDS;
                    case "outwards" -> Direction.OUTWARDS;
                    default -> null;
                };
        if (mode == null) {
            throw new IOException("Invalid particle shape direction");
        }
        // Only boxes require half dimensions. Other kinds read the absent key through vector's
        // defaults.
        if (kind == Kind.BOX && !value.has("half_dimensions")) {
            throw new IOException("The box emitter needs half dimensions");
        }

        final JsonElement normal = value.get("plane_normal");
        // A missing plane_normal means the y axis. "x", "y" or "z" select a unit axis, other
        // strings throw, and a non-string is read as a three-component vector.
        final List<BedrockMolang.Program> plane = normal == null ? axis(1)
            : normal.isJsonPrimitive() && normal.getAsJsonPrimitive().isString()
                ? axis(switch (normal.getAsString()) {
                case "x" -> 0;
                case "y" -> 1;
                case "z" -> 2;
                default -> throw new IOException("Invalid particle disc plane");
            })
                : BedrockParticleEffect.vector(normal, 3, 0F);

        // The direction programs come from JSON only in CUSTOM mode. Otherwise null is passed and
        // vector supplies its defaults. radius defaults to 1 and surface_only defaults to false.
        return new BedrockParticleShape(
            kind,
            BedrockParticleEffect.vector(value.get("offset"), 3, 0F),
            BedrockParticleEffect.vector(value.get("half_dimensions"), 3, 0F),
            BedrockMolang.Program.parse(value.get("radius"), 1F),
            plane,
            mode,
            BedrockParticleEffect.vector(mode == Direction.CUSTOM ? direction : null, 3, 0F),
            value.has("surface_only") && value.get("surface_only").getAsBoolean()
        );
    }

    /**
     * Builds constant programs for one unit axis, for example axis(2) gives (0, 0, 1).
     */
    private static List<BedrockMolang.Program> axis(final int axis) {
        return List.of(
            new BedrockMolang.Program(axis == 0 ? 1F : 0F, null),
            new BedrockMolang.Program(axis == 1 ? 1F : 0F, null),
            new BedrockMolang.Program(axis == 2 ? 1F : 0F, null)
        );
    }

    /**
     * bounds is read only for ENTITY_AABB.
     */
    Sample sample(final BedrockMolang environment, final RandomGenerator random, final AABB bounds) {
        return switch (kind) {
            case POINT, CUSTOM -> point(environment);
            case BOX -> {
                final Vector3f center = BedrockParticleEffect.evaluated(offset, environment);
                final Vector3f extent = BedrockParticleEffect.evaluated(dimensions, environment);
                yield box(new Vector3f(center).sub(extent), new Vector3f(center).add(extent), extent, environment, random);
            }
            case SPHERE, DISC -> rounded(environment, random);
            case ENTITY_AABB -> entity(environment, random, bounds);
        };
    }

    /**
     * read() only allows CUSTOM mode for point kinds, so the direction programs are the sole
     * source of direction here.
     */
    private Sample point(final BedrockMolang environment) {
        final Vector3f position = new Vector3f();
        final Vector3f direction = new Vector3f();
        for (int axis = 0; axis < 3; axis++) {
            position.setComponent(axis, environment.evaluate(offset.get(axis), 0F));
            direction.setComponent(axis, environment.evaluate(this.direction.get(axis), 0F));
        }
        return new Sample(position, normalize(direction));
    }

    /**
     * Null or all-zero bounds spawn at the origin. Otherwise the box is centred horizontally and
     * rises from 0 to the height, for example a 0.6 by 1.8 by 0.6 box gives min (-0.3, 0, -0.3)
     * and max (0.3, 1.8, 0.3). Full sizes are passed as dimensions, which is enough because the
     * surface weights only use area ratios.
     */
    private Sample entity(final BedrockMolang environment, final RandomGenerator random, final AABB bounds) {
        if (bounds == null || bounds.minX == 0D && bounds.minY == 0D && bounds.minZ == 0D
            && bounds.maxX == 0D && bounds.maxY == 0D && bounds.maxZ == 0D) {
            return new Sample(new Vector3f(), normalize(mode == Direction.CUSTOM
                ? BedrockParticleEffect.evaluated(direction, environment) : new Vector3f()));
        }
        final float x = (float) bounds.maxX - (float) bounds.minX;
        final float y = (float) bounds.maxY - (float) bounds.minY;
        final float z = (float) bounds.maxZ - (float) bounds.minZ;
        return box(
            new Vector3f(Math.min(-0.5F * x, 0.5F * x), Math.min(0F, y), Math.min(-0.5F * z, 0.5F * z)),
            new Vector3f(Math.max(-0.5F * x, 0.5F * x), Math.max(0F, y), Math.max(-0.5F * z, 0.5F * z)),
            new Vector3f(x, y, z),
            environment,
            random
        );
    }

    /**
     * minimum and maximum are mutated when sampling the surface, so callers pass fresh vectors.
     * The centre is taken before that mutation.
     */
    private Sample box(Vector3f minimum, Vector3f maximum, final Vector3f dimensions, final BedrockMolang environment,
                       final RandomGenerator random) {
        final Vector3f center = new Vector3f(
            0.5F * (maximum.x - minimum.x) + minimum.x,
            0.5F * (maximum.y - minimum.y) + minimum.y,
            0.5F * (maximum.z - minimum.z) + minimum.z
        );
        if (surface) {
            // Cumulative face-pair areas, for example sizes (1, 2, 3) give 6, 9 and 11. A draw of
            // 0.7 × 11 = 7.7 then picks axis 1. A degenerate box with total area below one ulp is
            // sampled as a volume instead.
            final float areaX = dimensions.y * dimensions.z;
            final float areaY = areaX + dimensions.x * dimensions.z;
            final float areaZ = areaY + dimensions.x * dimensions.y;
            if (areaZ > Math.ulp(1F)) {
                final float face = areaZ * random.nextFloat();
                final int axis = face < areaX ? 0 : face < areaY ? 1 : 2;
                // Collapsing one bound onto the other pins that axis to the max or min face,
                // choosing one of the two opposite faces at random.
                if (random.nextBoolean()) {
                    minimum.setComponent(axis, maximum.get(axis));
                } else {
                    maximum.setComponent(axis, minimum.get(axis));
                }
            }
        }
        final Vector3f position = new Vector3f(
            (maximum.x - minimum.x) * random.nextFloat() + minimum.x,
            (maximum.y - minimum.y) * random.nextFloat() + minimum.y,
            (maximum.z - minimum.z) * random.nextFloat() + minimum.z
        );
        // INWARDS consumes center in place, which is safe because center is not read afterwards.
        final Vector3f direction = switch (mode) {
            case INWARDS -> center.sub(position);
            case OUTWARDS -> new Vector3f(position).sub(center);
            case CUSTOM -> BedrockParticleEffect.evaluated(this.direction, environment);
        };
        return new Sample(position, normalize(direction));
    }

    private Sample rounded(final BedrockMolang environment, final RandomGenerator random) {
        final Vector3f position = BedrockParticleEffect.evaluated(offset, environment);
        // Each component is the difference of two uniform floats, so it lies strictly between -1
        // and 1.
        final Vector3f direction = new Vector3f(
            random.nextFloat() + 0F - random.nextFloat(),
            random.nextFloat() + 0F - random.nextFloat(),
            random.nextFloat() + 0F - random.nextFloat()
        );
        // For discs the component along the normalised plane normal is subtracted, which projects
        // the direction into the disc plane.
        if (kind == Kind.DISC) {
            final Vector3f plane = normalize(BedrockParticleEffect.evaluated(normal, environment));
            final float dot = direction.x * plane.x + direction.y * plane.y + direction.z * plane.z;
            direction.set(direction.x - dot * plane.x, direction.y - plane.y * dot, direction.z - plane.z * dot);
        }
        normalize(direction);
        // A direction that normalised to zero falls back to the x axis so the point still moves
        // off the centre.
        if (direction.x == 0F && direction.y == 0F && direction.z == 0F) {
            direction.set(1F, 0F, 0F);
        }
        float distance = environment.evaluate(radius, 1F);
        if (!surface) {
            // The factor 0.5a + 0.5 - 0.5b stays between 0 and 1, for example a = 0.8 and b = 0.2
            // give 0.8, which turns radius 2 into distance 1.6.
            distance *= random.nextFloat() * 0.5F + 0.5F - random.nextFloat() * 0.5F;
        }
        position.set(distance * direction.x + position.x, distance * direction.y + position.y,
            distance * direction.z + position.z);
        // Negating in place is fine because the position has already been computed from direction.
        return new Sample(position, switch (mode) {
            case INWARDS -> direction.negate();
            case OUTWARDS -> direction;
            case CUSTOM -> BedrockParticleEffect.evaluated(this.direction, environment);
        });
    }

    /**
     * Mutates and returns its argument. Lengths under 1e-4 become the zero vector, and (3, 0, 4)
     * becomes (0.6, 0, 0.8).
     */
    static Vector3f normalize(final Vector3f vector) {
        final float length = (float) Math.sqrt(vector.x * vector.x + vector.y * vector.y + vector.z * vector.z);
        return length < 1.0E-4F ? vector.set(0F, 0F, 0F) : vector.set(vector.x / length, vector.y / length, vector.z / length);
    }

    enum Direction {
        CUSTOM, INWARDS, OUTWARDS
    }

    enum Kind {
        POINT, CUSTOM, BOX, SPHERE, DISC, ENTITY_AABB
    }

    record Sample(Vector3f position, Vector3f direction) {
    }
}
