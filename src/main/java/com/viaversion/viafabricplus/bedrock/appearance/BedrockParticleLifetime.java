/*
 * Parses a Bedrock particle emitter's lifetime components into a timing mode and optional Molang
 * programs, then drives per-emitter timing through Clock. A Clock keeps its age in nanoseconds and
 * writes emitter_age and emitter_lifetime into the shared BedrockMolang environment on each
 * advance. From that it decides whether the emitter emits, restarts or expires. Callers pass
 * update, restart and expiration callbacks, which advance runs in a fixed order, and read the
 * returned Frame for the elapsed window and the emit decision.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;

/** Bedrock emitter lifetime timing. */
record BedrockParticleLifetime(
        Kind kind, BedrockMolang.Program activeTime, BedrockMolang.Program sleepTime,
        BedrockMolang.Program activation, BedrockMolang.Program expiration) {
    enum Kind { ONCE, LOOPING, DEFAULT }

    /**
     * At most one of the once and looping components may be present; with neither, kind is DEFAULT
     * and both duration programs stay null. Each program is built only when its component exists,
     * so a null activation or expiration means the expression component was absent.
     */
    static BedrockParticleLifetime read(JsonObject components) throws IOException {
        boolean once = components.has("minecraft:emitter_lifetime_once");
        boolean looping = components.has("minecraft:emitter_lifetime_looping");
        if (once && looping) throw new IOException("Ambiguous emitter duration");
        Kind kind = once ? Kind.ONCE : looping ? Kind.LOOPING : Kind.DEFAULT;
        JsonObject duration = once ? components.getAsJsonObject("minecraft:emitter_lifetime_once")
                : looping ? components.getAsJsonObject("minecraft:emitter_lifetime_looping") : null;
        JsonObject expression = components.getAsJsonObject("minecraft:emitter_lifetime_expression");
        return new BedrockParticleLifetime(kind,
                duration == null ? null : BedrockParticleEffect.program(duration, "active_time", 0.0f),
                duration == null ? null : BedrockParticleEffect.program(duration, "sleep_time", 0.0f),
                expression == null ? null : BedrockParticleEffect.program(expression, "activation_expression", 1.0f),
                expression == null ? null : BedrockParticleEffect.program(expression, "expiration_expression", 0.0f));
    }

    Clock clock(BedrockMolang environment) { return new Clock(environment); }

    final class Clock {
        private long age;
        /**
         * One million seconds in nanoseconds; DEFAULT emitters keep this value because configure
         * changes active only for ONCE and LOOPING.
         */
        private long active = duration(1_000_000.0f);
        private long sleep;
        private boolean firstUpdate = true;
        private boolean expired;
        private boolean hadActor;

        private Clock(BedrockMolang environment) {
            environment.variable("emitter_age", 0.0f);
            configure(environment);
        }

        /**
         * Called again at each cycle end, so a looping emitter picks its next active and sleep
         * times from the current Molang state; ONCE always gets a zero sleep.
         */
        private void configure(BedrockMolang environment) {
            if (kind == Kind.ONCE || kind == Kind.LOOPING) {
                active = duration(environment.evaluate(activeTime, 0.0f));
                sleep = kind == Kind.LOOPING ? duration(environment.evaluate(sleepTime, 0.0f)) : 0L;
            }
        }

        boolean expired() { return expired; }

        /**
         * Variables are set before any program runs, activation is tested before update runs and
         * before a possible age reset, and the expiration expression is tested after the restart.
         * Example: a looping emitter with an actor, active 2 s and sleep 1 s, emits while age is
         * at most 2 s, stays silent until 3 s, then restart runs and age returns to 0.
         */
        Frame advance(long nanos, boolean actor, boolean contextValid, BedrockMolang environment,
                      Runnable update, Runnable restart, Runnable expirationEvent) {
            long elapsed = nanos;
            long previous = age;
            boolean first = firstUpdate;
            age += elapsed;
            float age = this.age / 1_000_000_000.0f;
            float lifetime = active / 1_000_000_000.0f;
            environment.variable("emitter_age", age);
            environment.variable("emitter_lifetime", lifetime);
            environment.clock(age, age, elapsed / 1_000_000_000.0f);
            // An invalid context, or losing an actor that was present earlier, ends the emitter;
            // hadActor keeps an emitter that never had an actor from expiring here.
            if (!contextValid || (hadActor && !actor)) expire(expirationEvent);
            hadActor |= actor;
            // firstUpdate lets an emitter with a zero active time still emit on its first frame.
            boolean activated = (activation == null || environment.evaluate(activation, 1.0f) != 0.0f)
                    && (this.age <= active || firstUpdate);
            update.run();
            if (!expired) {
                if (this.age >= active + sleep) {
                    configure(environment);
                    // Any emitter without an actor ends when its cycle finishes, as does a ONCE or
                    // DEFAULT emitter without an activation expression; restart still runs
                    // afterwards.
                    if (!actor || (kind != Kind.LOOPING && activation == null)) expire(expirationEvent);
                    restart.run();
                    this.age = 0L;
                }
                if (!expired && expiration != null && environment.evaluate(expiration, 0.0f) != 0.0f) {
                    expire(expirationEvent);
                }
            }
            // The first frame emits even if the emitter expired during it, so a one-shot burst
            // still fires once.
            boolean emitting = activated && (!expired || firstUpdate);
            firstUpdate = false;
            // Frame.age is the seconds value from before any reset, while current is the
            // nanosecond age after it; previous and current form the window for timeline events.
            return new Frame(elapsed, age, lifetime, emitting, previous, this.age, first);
        }

        /**
         * Runs the event only on the first call; later calls do nothing.
         */
        void expire(Runnable event) {
            if (expired) return;
            event.run();
            expired = true;
        }
    }

    record Frame(long nanos, float age, float lifetime, boolean emitting,
                 long previous, long current, boolean first) {}

    /**
     * Converts seconds to nanoseconds, e.g. 2.5 s becomes 2_500_000_000; NaN, infinities and
     * values outside the long range become Long.MIN_VALUE rather than saturating.
     */
    static long duration(float seconds) {
        float nanos = seconds * 1_000_000_000.0f;
        return Float.isFinite(nanos) && nanos < 9_223_372_000_000_000_000f
                && nanos >= -9_223_372_000_000_000_000f
                ? (long) nanos : Long.MIN_VALUE;
    }
}
