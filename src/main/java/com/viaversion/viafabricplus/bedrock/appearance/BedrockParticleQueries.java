/*
 * Builds the unmodifiable query maps that particle expressions read. actor() lays entity status,
 * horizontal speed and snapshot variant, property and spell colour values over an already rendered
 * query map. sample() starts from an attached actor's queries and adds the camera distance, zeroed
 * timing entries and the unbound count entries for one sampled point. Values are either plain
 * numbers and booleans or BedrockActorAnimation.Query lambdas that take an argument list.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeActorMessage;

import org.joml.Vector3f;

public final class BedrockParticleQueries {
    private static final BedrockActorAnimation.Query ZERO = _ -> 0F;

    private BedrockParticleQueries() {
    }

    /**
     * Entries put here replace rendered entries with the same key. A null snapshot gives zero
     * variants, an empty property map and the zero colour.
     */
    public static Map<String, Object> actor(final Entity actor, final NativeActorMessage.Snapshot state, final Map<String, ?> rendered) {
        final Map<String, Object> queries = new HashMap<>(rendered);
        queries.put("is_alive", actor.isAlive());
        queries.put("is_on_ground", actor.onGround());
        queries.put("is_in_water", actor.isInWater());
        queries.put("ground_speed", groundSpeed(actor.getDeltaMovement()));
        final Map<String, Object> properties = state == null ? Map.of() : state.properties();
        queries.put("variant", state == null ? 0 : state.variant());
        queries.put("mark_variant", state == null ? 0 : state.markVariant());
        // The first argument is turned into a key with String.valueOf, so property(x) with no
        // arguments or an unknown key yields 0F.
        queries.put("property", (BedrockActorAnimation.Query) arguments -> arguments.isEmpty() ? 0F
                : properties.getOrDefault(String.valueOf(arguments.getFirst()), 0F));
        queries.put("has_property", (BedrockActorAnimation.Query) arguments -> !arguments.isEmpty()
                && properties.containsKey(String.valueOf(arguments.getFirst())));
        queries.put("spellcolor", state == null || state.spellColor() == null ? BedrockMolangColor.ZERO
                : BedrockMolangColor.fromArgb(state.spellColor()));
        // Map.copyOf throws on any null key or value, so rendered must not carry nulls.
        return Map.copyOf(queries);
    }

    /**
     * Later puts override the attachment's entries, including those from UNBOUND. spellcolor is
     * only added when the attachment did not supply one.
     */
    static Map<String, Object> sample(final BedrockParticleAttachment attachment, final Vector3f position, final Vec3 camera) {
        final Map<String, Object> queries = new HashMap<>();
        if (attachment != null && attachment.hasActor()) {
            queries.putAll(attachment.queries());
        }
        final float x = position.x - (float) camera.x;
        final float y = position.y - (float) camera.y;
        final float z = position.z - (float) camera.z;
        // Straight-line distance in float, for example position (3, 4, 0) with the camera at the
        // origin gives 5.
        queries.put("distance_from_camera", (float) Math.sqrt(x * x + y * y + z * z));
        queries.put("anim_time", ZERO);
        queries.put("delta_time", ZERO);
        queries.put("frame_alpha", 0F);
        queries.put("life_time", 0F);
        queries.putAll(BedrockParticleCounts.UNBOUND);
        queries.putIfAbsent("spellcolor", BedrockMolangColor.ZERO);
        return Map.copyOf(queries);
    }

    /**
     * Per-tick horizontal movement is scaled by 20 and vertical movement is ignored, for example
     * movement (0.3, -1, 0.4) gives (6, 8) and a speed of 10.
     */
    public static float groundSpeed(final Vec3 movement) {
        final float x = (float) movement.x * 20F;
        final float z = (float) movement.z * 20F;
        return (float) Math.sqrt(x * x + z * z);
    }
}
