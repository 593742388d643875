/*
 * Suppresses the vanilla HUD vignette while BedrockLightmapExtractor.dimension reports a dimension
 * for the client.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class MixinBedrockVignette {

    @Shadow
    @Final
    private Minecraft minecraft;

    @Inject(method = "extractVignette", at = @At("HEAD"), cancellable = true)
    private void retainNativeEdges(final GuiGraphicsExtractor graphics, final Entity camera, final CallbackInfo ci) {
        // Any non-null result cancels the whole vanilla vignette for this frame. A null result
        // lets it draw normally.
        if (BedrockLightmapExtractor.dimension(minecraft) != null) ci.cancel();
    }
}
