/*
 * At the start of each HUD render-state extraction, BedrockCameraFade.extract receives the same
 * GuiGraphicsExtractor. Because the hook runs at HEAD, whatever it adds comes before the vanilla
 * HUD elements.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraFade;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class MixinBedrockCameraFade {

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void extractCameraFade(
            final GuiGraphicsExtractor graphics,
            final DeltaTracker delta,
            final CallbackInfo ci
    ) {
        BedrockCameraFade.extract(graphics);
    }
}
