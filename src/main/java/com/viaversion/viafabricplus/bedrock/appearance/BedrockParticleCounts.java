/*
 * Keeps per-effect and total counts of emitters and particles and exposes them as Molang query
 * functions. Emitter counts change one at a time through created and removed, while particle
 * counts are replaced as a whole by publish. The functions returned by queries read the current
 * state each time they run, so they reflect later updates, while UNBOUND offers the same names
 * fixed at zero.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks emitter and particle counts per effect and in total for the Molang
 * count queries.
 */
final class BedrockParticleCounts {
    private static final BedrockActorAnimation.Query ZERO = parameters -> 0;
    static final Map<String, Object> UNBOUND = Map.of(
        "effect_emitter_count", ZERO,
        "effect_particle_count", ZERO,
        "total_emitter_count", ZERO,
        "total_particle_count", ZERO
    );

    private final Map<String, Long> emitters = new HashMap<>();
    private Map<String, Long> particles = Map.of();
    private long totalEmitters;
    private long totalParticles;

    void created(String effect) {
        emitters.merge(effect, 1L, Long::sum);
        totalEmitters++;
    }

    void removed(String effect) {
        // Removing an effect with no count left throws before any state changes, and an effect
        // whose count reaches zero is dropped from the map instead of being kept at 0.
        long remaining = emitters.getOrDefault(effect, 0L) - 1;
        if (remaining < 0) throw new IllegalStateException("Particle emitter was not registered");
        if (remaining == 0) emitters.remove(effect);
        else emitters.put(effect, remaining);
        totalEmitters--;
    }

    void publish(Map<String, Long> particles) {
        // Copying shields the counts from later edits by the caller, and totalParticles is summed
        // again from the new map instead of being kept incrementally.
        this.particles = Map.copyOf(particles);
        totalParticles = 0;
        for (long count : this.particles.values()) totalParticles += count;
    }

    Map<String, Object> queries(String effect) {
        return Map.of(
            "effect_emitter_count", (BedrockActorAnimation.Query) parameters -> asFloat(emitters.getOrDefault(effect, 0L)),
            "effect_particle_count", (BedrockActorAnimation.Query) parameters -> asFloat(particles.getOrDefault(effect, 0L)),
            "total_emitter_count", (BedrockActorAnimation.Query) parameters -> asFloat(totalEmitters),
            "total_particle_count", (BedrockActorAnimation.Query) parameters -> asFloat(totalParticles)
        );
    }

    void clear() {
        emitters.clear();
        particles = Map.of();
        totalEmitters = 0;
        totalParticles = 0;
    }

    /** Converts the count to a float, reading it as an unsigned value. */
    static float asFloat(long count) {
        // Negative longs stand for the upper half of the unsigned range: the value is halved with
        // its low bit kept for rounding and then doubled, so -1 gives about 1.8446744e19.
        return count >= 0 ? count : (count >>> 1 | count & 1) * 2F;
    }
}
