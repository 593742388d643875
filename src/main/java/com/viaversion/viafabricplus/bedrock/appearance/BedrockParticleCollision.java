/*
 * Parses a particle's collision settings from JSON and, on each step, moves the particle's path
 * into world space, gathers nearby block boxes from the supplied terrain and sweeps a
 * radius-padded point against them. The read factory checks limits and fills the record. collide
 * is the per-step entry: it calls collect once and sweep up to three times, and each sweep pulls
 * the end position back and reflects the velocity on the first blocked axis. After the passes,
 * events whose minimum speed the incoming speed reaches go to the sink with a frame built by
 * frame. Position and velocity are changed in place, and position is made origin-relative again
 * before collide returns.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bedrock particle collision solver.
 *
 * <p>The particle's movement is swept against the block boxes around it, up to
 * three times per step, reflecting the blocked axis and applying drag along the
 * surface.</p>
 */
record BedrockParticleCollision(
    BedrockMolang.Program enabled,
    float drag,
    float restitution,
    /** Already capped to Bedrock's 0.5-block maximum. */
    float radius,
    /** Whether a colliding particle expires on contact. */
    boolean expireOnContact,
    List<Trigger> events
) {
    /**
     * Copying stops later edits to the caller's list from reaching the record, and List.copyOf
     * rejects null elements.
     */
    BedrockParticleCollision {
        events = List.copyOf(events);
    }

    /**
     * minimumSpeed is compared with the incoming speed along the collided axis, and read never
     * lets it fall below 2.
     */
    record Trigger(String name, float minimumSpeed) {}

    /**
     * Events fired by one collision, with a frame at the contact point oriented
     * by the collision normal. The velocity is copied.
     */
    record Contact(List<String> names, BedrockParticleAttachment.Matrix transform, Vector3f velocity) {
        /**
         * Both fields are copied, so the sink gets a snapshot that later changes to the particle's
         * vectors cannot alter.
         */
        Contact {
            names = List.copyOf(names);
            velocity = new Vector3f(velocity);
        }
    }

    /** Supplies the collision boxes of the block at the given coordinates. */
    @FunctionalInterface
    interface Terrain {
        /**
         * The returned boxes are compared directly with the origin-shifted particle positions in
         * sweep, so they share those world coordinates.
         */
        List<Box> boxes(int x, int y, int z);
    }

    /** Axis-aligned collision box. */
    record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        /**
         * Axis 0 is x, 1 is y, and any other value selects z.
         */
        float min(int axis) {
            return axis == 0 ? minX : axis == 1 ? minY : minZ;
        }

        float max(int axis) {
            return axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
        }
    }

    /**
     * Events may be an array of at most 256 objects or a single object. A boolean enabled becomes
     * a constant program of 1 or 0, while any other form, including absence, goes to Program.parse
     * with a default of 1.
     */
    static BedrockParticleCollision read(JsonObject value) throws IOException {
        List<Trigger> events = new ArrayList<>();
        if (value.has("events")) {
            JsonElement declared = value.get("events");
            if (declared.isJsonArray()) {
                if (declared.getAsJsonArray().size() > 256) throw new IOException("Particle collision events exceed their limit");
                for (JsonElement event : declared.getAsJsonArray()) {
                    if (!event.isJsonObject()) throw new IOException("Invalid particle collision event");
                    events.add(trigger(event.getAsJsonObject()));
                }
            } else if (declared.isJsonObject()) {
                events.add(trigger(declared.getAsJsonObject()));
            } else {
                throw new IOException("Invalid particle collision events");
            }
        }
        JsonElement enabled = value.get("enabled");
        BedrockMolang.Program program = enabled == null || !enabled.isJsonPrimitive() || !enabled.getAsJsonPrimitive().isBoolean()
            ? BedrockMolang.Program.parse(enabled, 1)
            : new BedrockMolang.Program(enabled.getAsBoolean() ? 1 : 0, null);
        // expire_on_contact may be absent, which means false, but when present it must be a JSON
        // boolean.
        JsonElement expire = value.get("expire_on_contact");
        if (expire != null && (!expire.isJsonPrimitive() || !expire.getAsJsonPrimitive().isBoolean())) {
            throw new IOException("Invalid particle contact expiration");
        }
        // The radius is clamped into 0 to 0.5, so a negative value becomes 0 and 2 becomes 0.5.
        return new BedrockParticleCollision(
            program,
            number(value, "collision_drag", 0),
            number(value, "coefficient_of_restitution", 0),
            Math.clamp(number(value, "collision_radius", 0), 0, 0.5F),
            expire != null && expire.getAsBoolean(),
            events
        );
    }

    /**
     * The event name must be a non-empty string of at most 256 characters. min_speed defaults to 2
     * and lower values are raised to 2, so {"event":"hit","min_speed":0.5} yields a minimum speed
     * of 2.
     */
    private static Trigger trigger(JsonObject value) throws IOException {
        JsonElement event = value.get("event");
        if (event == null || !event.isJsonPrimitive() || !event.getAsJsonPrimitive().isString()
            || event.getAsString().isEmpty() || event.getAsString().length() > 256) {
            throw new IOException("Invalid particle collision event name");
        }
        return new Trigger(event.getAsString(), Math.max(2, number(value, "min_speed", 2)));
    }

    boolean collide(
        Vector3f previous,
        Vector3f position,
        Vector3f velocity,
        long nanos,
        BedrockMolang environment,
        Vec3 origin,
        Terrain terrain,
        long lifetime,
        Function<Vector3f, Vector3f> eventVelocity,
        Consumer<Contact> sink
    ) {
        // A zero result turns collision off for this step and leaves position and velocity
        // untouched.
        if (environment.evaluate(enabled, 1) == 0) return false;
        Vector3f translation = new Vector3f((float) origin.x, (float) origin.y, (float) origin.z);
        // Both endpoints are shifted by the origin to match the terrain's block coordinates, and
        // position is shifted back at the end.
        Vector3f start = new Vector3f(previous).add(translation);
        position.add(translation);

        Vector3f displacement = new Vector3f(position).sub(start);
        float distance = (float) Math.sqrt(displacement.x * displacement.x
            + displacement.y * displacement.y + displacement.z * displacement.z);
        // This limits the swept segment to one block: a step from (0,0,0) to (3,0,0) is treated as
        // starting at (2,0,0), so only the last unit of travel is tested.
        if (distance > 1) {
            float scale = 1 / distance;
            start.set(position.x - displacement.x * scale, position.y - displacement.y * scale, position.z - displacement.z * scale);
        }
        List<Box> boxes = collect(start, position, terrain);
        // Drag is scaled by the step length in seconds, so 500 ms with collision_drag 4 removes at
        // most 2 units of tangential speed per pass.
        float drag = nanos / 1_000_000_000F * this.drag;
        // sweep reflects velocity in place, so this copy keeps the speed from before the hit,
        // which the event check and the contact frame use.
        Vector3f incoming = new Vector3f(velocity);

        int lastAxis = -1;
        boolean contacted = false;
        // Each pass keeps the same start but uses the end already corrected by the previous sweep,
        // so a particle moving into a corner can be stopped on up to three axes.
        for (int pass = 0; pass < 3; pass++) {
            int axis = sweep(start, position, velocity, boxes);
            if (axis < 0) break;
            lastAxis = axis;
            contacted = true;
            // Damp the velocity component along the collided surface by the drag.
            Vector3f tangent = new Vector3f(velocity).setComponent(axis, 0);
            float squared = tangent.x * tangent.x + tangent.y * tangent.y + tangent.z * tangent.z;
            float changeX = 0;
            float changeY = 0;
            float changeZ = 0;
            if (squared > 0) {
                float length = (float) Math.sqrt(squared);
                // For example, a tangential speed of 3 with drag 0.5 leaves 2.5, while drag 5
                // stops it at 0 instead of reversing it.
                float remaining = Math.max(0, length - drag);
                float x = length >= 0.0001F ? tangent.x / length : 0;
                float y = length >= 0.0001F ? tangent.y / length : 0;
                float z = length >= 0.0001F ? tangent.z / length : 0;
                changeX = x * remaining - tangent.x;
                changeY = y * remaining - tangent.y;
                changeZ = z * remaining - tangent.z;
            }
            velocity.add(changeX, changeY, changeZ);
        }
        // Events fire at most once per call, for the last axis hit, and only while lifetime is
        // positive.
        if (contacted && lifetime > 0 && !events.isEmpty()) {
            // For example, an incoming y velocity of -3 on a floor hit gives speed 3, which fires
            // a trigger with minimum 2 but not one with minimum 5.
            float speed = Math.abs(incoming.get(lastAxis));
            List<String> names = new ArrayList<>();
            for (Trigger event : events) {
                if (event.minimumSpeed <= speed) names.add(event.name);
            }
            if (!names.isEmpty()) {
                Vector3f source = eventVelocity.apply(incoming);
                sink.accept(new Contact(names, frame(lastAxis, position, source), source));
            }
        }
        position.sub(translation);
        return contacted;
    }

    /**
     * Builds a basis placed at position, with the collision axis as up and the other two
     * directions taken from cross products with the normalized source velocity. A near-zero
     * velocity yields a translation only.
     */
    static BedrockParticleAttachment.Matrix frame(int axis, Vector3f position, Vector3f source) {
        float squared = source.y * source.y + source.x * source.x + source.z * source.z;
        if (squared <= 1.4210855e-14F) {
            return BedrockParticleAttachment.Matrix.translation(new net.minecraft.world.phys.Vec3(position.x, position.y, position.z));
        }
        float length = (float) Math.sqrt(squared);
        Vector3f velocity = length >= 0.0001F
            ? new Vector3f(source.x / length, source.y / length, source.z / length)
            : new Vector3f();
        Vector3f normal = new Vector3f().setComponent(axis, 1);
        float dot = normal.z * velocity.z + normal.y * velocity.y + velocity.x * normal.x;
        // dot is the velocity's part along the positive axis. When the velocity points almost
        // straight against it, the normal is replaced by the velocity crossed with x (for the y
        // axis) or with y (otherwise), so the cross products below do not collapse.
        if (dot < -0.99F) {
            float x = Math.abs(normal.y) >= 0.99F ? 1 : 0;
            float y = Math.abs(normal.y) >= 0.99F ? 0 : 1;
            normal.set(velocity.y * 0 - y * velocity.z, x * velocity.z - velocity.x * 0, y * velocity.x - x * velocity.y);
        }
        // right is normal × velocity and the third row is right × normal. The last four values
        // carry position followed by 1.
        float rightX = velocity.z * normal.y - velocity.y * normal.z;
        float rightY = velocity.x * normal.z - velocity.z * normal.x;
        float rightZ = velocity.y * normal.x - velocity.x * normal.y;
        return new BedrockParticleAttachment.Matrix(new float[] {
            rightX, rightY, rightZ, 0,
            normal.x, normal.y, normal.z, 0,
            normal.z * rightY - normal.y * rightZ, normal.x * rightZ - normal.z * rightX,
            normal.y * rightX - normal.x * rightY, 0,
            position.x, position.y, position.z, 1
        });
    }

    /**
     * Visits blocks covering the swept segment widened by radius, but never more than one block
     * from the start block on any axis, and goes down y within each column. For example, start x
     * 5.3, end x 5.8 and radius 0.5 give x from 4 to 6.
     */
    private List<Box> collect(Vector3f start, Vector3f end, Terrain terrain) {
        List<Box> result = new ArrayList<>();
        int minX = Math.max(floor(Math.min(start.x, end.x) - radius), floor(start.x) - 1);
        int minY = Math.max(floor(Math.min(start.y, end.y) - radius), floor(start.y) - 1);
        int minZ = Math.max(floor(Math.min(start.z, end.z) - radius), floor(start.z) - 1);
        int maxX = Math.min(floor(Math.max(start.x, end.x) + radius), floor(start.x) + 1);
        int maxY = Math.min(floor(Math.max(start.y, end.y) + radius), floor(start.y) + 1);
        int maxZ = Math.min(floor(Math.max(start.z, end.z) + radius), floor(start.z) + 1);
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                for (int y = maxY; y >= minY; y--) result.addAll(terrain.boxes(x, y, z));
        return result;
    }

    /**
     * Treats each box, grown by radius, as three slabs and finds when the segment from start to
     * end enters it. The earliest hit among all boxes wins, and only that hit changes end and
     * velocity.
     */
    private int sweep(Vector3f start, Vector3f end, Vector3f velocity, List<Box> boxes) {
        Vector3f minimum = new Vector3f(Math.min(start.x, end.x) - radius, Math.min(start.y, end.y) - radius, Math.min(start.z, end.z) - radius);
        Vector3f maximum = new Vector3f(Math.max(start.x, end.x) + radius, Math.max(start.y, end.y) + radius, Math.max(start.z, end.z) + radius);
        Vector3f delta = new Vector3f(end).sub(start);
        float first = Float.MAX_VALUE;
        int axis = -1;
        float[] near = new float[3];
        float[] far = new float[3];
        for (Box box : boxes) {
            boolean admitted = true;
            for (int dimension = 0; admitted && dimension < 3; dimension++) {
                // Boxes outside the padded bounds of the segment are skipped before any slab
                // maths.
                if (!(minimum.get(dimension) < box.max(dimension) && box.min(dimension) < maximum.get(dimension))) {
                    admitted = false;
                    break;
                }
                float lower = box.min(dimension) - radius;
                float upper = box.max(dimension) + radius;
                // With no motion on this axis, the box counts only if end already lies strictly
                // inside the slab, and then this axis sets no limit on the entry time.
                if (Math.abs(delta.get(dimension)) < Math.ulp(1F)) {
                    if (end.get(dimension) <= lower || upper <= end.get(dimension)) {
                        admitted = false;
                        break;
                    }
                    near[dimension] = -Float.MAX_VALUE;
                    far[dimension] = Float.MAX_VALUE;
                    continue;
                }
                float inverse = 1 / delta.get(dimension);
                float from = (lower - start.get(dimension)) * inverse;
                float to = (upper - start.get(dimension)) * inverse;
                near[dimension] = Math.min(from, to);
                far[dimension] = Math.max(from, to);
            }
            if (!admitted) continue;
            // The entry axis is the slab entered last, and ties go to the later axis, so near
            // values of (0.2, 0.5, 0.5) pick z.
            int candidate = near[0] > near[1] && near[0] > near[2] ? 0 : near[1] > near[2] ? 1 : 2;
            float time = near[candidate];
            // A hit counts only if it happens within this step and before the segment has left any
            // slab.
            if (0 <= time && time <= 1 && time <= far[0] && time <= far[1] && time <= far[2]) {
                // Backing off by 2^-15 keeps the corrected end just outside the surface; entry
                // times of exactly 1, or at or below that amount, are kept.
                if (time != 1 && time > 3.0517578e-05F) time -= 3.0517578e-05F;
                if (time < first) {
                    first = time;
                    axis = candidate;
                }
            }
        }
        if (axis >= 0) {
            // Moves end back along the axis to the entry time, so with delta -1 and first 0.25 the
            // end rises by 0.75. The velocity component is then reversed and scaled by
            // restitution, so restitution 0 stops motion on that axis.
            float correction = (1 - first) * -delta.get(axis);
            end.setComponent(axis, end.get(axis) + correction);
            velocity.setComponent(axis, -velocity.get(axis) * restitution);
        }
        return axis;
    }

    private static int floor(float value) {
        return (int) Math.floor(value);
    }

    /**
     * A missing key gives the fallback, and a present value must be finite with magnitude at most
     * 32768 or reading fails with an IOException.
     */
    private static float number(JsonObject value, String name, float fallback) throws IOException {
        float number = value.has(name) ? value.get(name).getAsFloat() : fallback;
        if (!Float.isFinite(number) || Math.abs(number) > 32768) throw new IOException("Invalid particle collision number");
        return number;
    }
}
