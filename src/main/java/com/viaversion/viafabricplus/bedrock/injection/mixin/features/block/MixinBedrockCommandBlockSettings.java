/*
 * Keeps the TickDelay and ExecuteOnFirstTick values read from a command block's saved data and
 * exposes them through IBedrockCommandBlockSettings. The fields are filled at the end of
 * loadAdditional, so they reflect the most recent load and hold 0 and false until a load happens.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockCommandBlockSettings;

import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CommandBlockEntity.class)
public abstract class MixinBedrockCommandBlockSettings implements IBedrockCommandBlockSettings {

    @Unique
    private int viaFabricPlusBedrock$tickDelay;
    @Unique
    private boolean viaFabricPlusBedrock$executeOnFirstTick;

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void retainNativeSettings(final ValueInput input, final CallbackInfo ci) {
        // A missing key defaults to 0 and false; a stored negative delay such as -5 is clamped to
        // 0, so callers can rely on a non-negative value.
        viaFabricPlusBedrock$tickDelay = Math.max(0, input.getIntOr("TickDelay", 0));
        viaFabricPlusBedrock$executeOnFirstTick = input.getBooleanOr("ExecuteOnFirstTick", false);
    }

    @Override
    public int viaFabricPlusBedrock$tickDelay() {
        return viaFabricPlusBedrock$tickDelay;
    }

    @Override
    public boolean viaFabricPlusBedrock$executeOnFirstTick() {
        return viaFabricPlusBedrock$executeOnFirstTick;
    }
}
