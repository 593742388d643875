/*
 * Stand-in for Minecraft's MobEffectInstance (plain stand-in of the host, see README): an active effect with its
 * duration, amplifier, flags, the weaker effect hidden under it and its blend factor (rising by a twentieth a tick).
 */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    private final MobEffectInstance hiddenEffect;
    private float blendFactor;
    private float blendFactorO;

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration, final int amplifier, final boolean ambient,
                             final boolean visible, final boolean showIcon, final MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffectInstance(final MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon,
                other.hiddenEffect == null ? null : new MobEffectInstance(other.hiddenEffect));
        this.blendFactor = other.blendFactor;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public void copyBlendState(final MobEffectInstance other) {
        this.blendFactor = other.blendFactor;
        this.blendFactorO = other.blendFactorO;
    }

    /// One tick of blending in: the factor rises by a twentieth, up to 1.
    public void tickBlend() {
        blendFactorO = blendFactor;
        blendFactor = Math.min(1.0F, blendFactor + 0.05F);
    }

    public float getBlendFactor(final float partialTick) {
        return blendFactorO + (blendFactor - blendFactorO) * partialTick;
    }
}
