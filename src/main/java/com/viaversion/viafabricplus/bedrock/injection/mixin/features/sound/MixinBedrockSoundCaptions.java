/*
 * Adds Bedrock sound captions to the HUD by calling BedrockSoundCaptions.render with the same
 * graphics extractor once the vanilla HUD has been extracted.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundCaptions;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class MixinBedrockSoundCaptions {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void renderBedrockCaptions(
            GuiGraphicsExtractor graphics,
            DeltaTracker deltaTracker,
            CallbackInfo callback
    ) {
        // Running at TAIL means this extraction comes after all of the vanilla HUD's own
        // extraction.
        BedrockSoundCaptions.render(graphics);
    }
}
