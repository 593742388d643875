/*
 * Retires dead emitters from a mutable list, then updates the survivors and publishes per-effect
 * particle totals. batch removes each dead entry by moving the last element into its slot, so list
 * order is not kept. advance then iterates over an immutable snapshot of what remains.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

final class BedrockParticleFrames {
    private BedrockParticleFrames() {
    }

    static <T> void advance(
            List<T> emitters,
            BedrockParticleCounts counts,
            Function<T, String> effect,
            Predicate<T> alive,
            Consumer<T> retire,
            Consumer<T> update,
            ToIntFunction<T> population
    ) {
        // Each removal is reported to counts before the emitter's own retire callback runs.
        var batch = batch(emitters, alive, stale -> {
            counts.removed(effect.apply(stale));
            retire.accept(stale);
        });
        Map<String, Long> particles = new HashMap<>();
        for (var emitter : batch) {
            update.accept(emitter);
            // Populations are summed per effect as long, so many emitters sharing an effect cannot
            // overflow an int.
            particles.merge(effect.apply(emitter), (long) population.applyAsInt(emitter), Long::sum);
        }
        counts.publish(particles);
    }

    static <T> List<T> batch(
            List<T> emitters,
            Predicate<T> alive,
            Consumer<T> retire
    ) {
        // After a removal the index stays put, so the element moved in is tested too: [A, B, C]
        // with A dead becomes [C, B], and C is checked next. If the dead entry is last, removeLast
        // takes it and nothing moves.
        var index = 0;
        while (index < emitters.size()) {
            if (alive.test(emitters.get(index))) {
                index++;
                continue;
            }
            var retired = emitters.get(index);
            var last = emitters.removeLast();
            if (index < emitters.size()) {
                emitters.set(index, last);
            }
            retire.accept(retired);
        }
        return List.copyOf(emitters);
    }
}
