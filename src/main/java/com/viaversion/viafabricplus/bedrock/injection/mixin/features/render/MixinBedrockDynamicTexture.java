/*
 * Counts uploads of each DynamicTexture in a per-instance counter that starts at 0 and is read
 * through IBedrockDynamicTexture. A caller holding an earlier value can compare it with the
 * current one to tell whether an upload has happened since.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockDynamicTexture;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DynamicTexture.class)
public abstract class MixinBedrockDynamicTexture implements IBedrockDynamicTexture {

    @Unique private long bedrock$uploadGeneration;

    /**
     * Injected at RETURN, so only an upload that returns normally increments the counter.
     */
    @Inject(method = "upload", at = @At("RETURN"))
    private void rememberUpload(final CallbackInfo ci) {
        this.bedrock$uploadGeneration++;
    }

    @Override
    public long bedrock$uploadGeneration() {
        return this.bedrock$uploadGeneration;
    }
}
