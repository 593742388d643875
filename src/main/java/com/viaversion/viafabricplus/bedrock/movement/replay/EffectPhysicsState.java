/*
 * Snapshots an entity's active mob effects, keyed by effect type, so they can be rewound or moved
 * forward. capture turns each live instance, including any hidden effect chained beneath it, into
 * an immutable Value. restore replaces the live map with fresh instances built from the snapshot.
 * applyChanges compares two snapshots, removes types that vanished and recreates only the entries
 * whose Value differs. Each Value keeps its own copy of the instance, whose blend state is carried
 * over to every instance it recreates.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public record EffectPhysicsState(Map<Holder<MobEffect>, Value> values) {

    /**
     * Exposes the hidden effect of an effect instance so a snapshot can capture and restore it as well.
     */
    public interface HiddenEffect {

        MobEffectInstance hiddenEffect();

    }

    public EffectPhysicsState {
        values = Map.copyOf(values);
    }

    public static EffectPhysicsState capture(final Map<Holder<MobEffect>, MobEffectInstance> effects) {
        final Map<Holder<MobEffect>, Value> values = new HashMap<>();
        effects.forEach((type, effect) -> values.put(type, Value.capture(effect)));
        return new EffectPhysicsState(values);
    }

    public void restore(final Map<Holder<MobEffect>, MobEffectInstance> effects) {
        effects.clear();
        // Each restored entry is a new instance, so ticking the live effects does not change the
        // snapshot's values.
        this.values.forEach((type, value) -> effects.put(type, value.create()));
    }

    public void applyChanges(final EffectPhysicsState previous, final Map<Holder<MobEffect>, MobEffectInstance> effects) {
        // Types present in the previous snapshot but not in this one are removed first.
        previous.values.keySet().stream().filter(type -> !this.values.containsKey(type)).forEach(effects::remove);
        this.values.forEach((type, value) -> {
            // A type missing from previous gives null, which never equals a Value, so new types
            // are always added.
            if (!value.equals(previous.values.get(type))) {
                effects.put(type, value.create());
            }
        });
    }

    public static final class Value {

        private final Holder<MobEffect> type;
        private final int duration;
        private final int amplifier;
        private final boolean ambient;
        private final boolean visible;
        private final boolean icon;
        private final Value hidden;
        private final MobEffectInstance blend;

        private Value(final MobEffectInstance effect, final Value hidden) {
            this.type = effect.getEffect();
            this.duration = effect.getDuration();
            this.amplifier = effect.getAmplifier();
            this.ambient = effect.isAmbient();
            this.visible = effect.isVisible();
            this.icon = effect.showIcon();
            this.hidden = hidden;
            // The blend copy is taken at capture so that later changes to the live instance do not
            // alter the blend state later restored.
            this.blend = new MobEffectInstance(effect);
            this.blend.copyBlendState(effect);
        }

        private static Value capture(final MobEffectInstance effect) {
            // Every effect instance is cast to HiddenEffect. Hidden effects are captured
            // recursively, so a chain of n hidden effects yields n nested Values.
            final MobEffectInstance hidden = ((HiddenEffect) effect).hiddenEffect();
            return new Value(effect, hidden == null ? null : capture(hidden));
        }

        private MobEffectInstance create() {
            final MobEffectInstance result = new MobEffectInstance(
                this.type,
                this.duration,
                this.amplifier,
                this.ambient,
                this.visible,
                this.icon,
                this.hidden == null ? null : this.hidden.create()
            );
            result.copyBlendState(this.blend);
            return result;
        }

        /**
         * Equality leaves out the blend copy, so a change only in blending does not make
         * applyChanges recreate the effect.
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof final Value value
                && this.type.equals(value.type)
                && this.duration == value.duration
                && this.amplifier == value.amplifier
                && this.ambient == value.ambient
                && this.visible == value.visible
                && this.icon == value.icon
                && Objects.equals(this.hidden, value.hidden);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.duration, this.amplifier, this.ambient, this.visible, this.icon, this.hidden);
        }

    }

}
