/*
 * Replaces the vanilla locator bar with Bedrock's while BedrockLocatorBar reports itself active.
 * The background pass and the icon pass are each intercepted at their start and redrawn by
 * BedrockLocatorBar. Otherwise vanilla runs unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.contextualbar.LocatorBarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocatorBarRenderer.class)
public abstract class MixinBedrockLocatorBar {

    /**
     * Cancelling here skips the whole vanilla background. The check runs on every call, so a
     * change in the active state switches renderers on the next frame.
     */
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void bedrockBackground(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (BedrockLocatorBar.active()) {
            BedrockLocatorBar.background(graphics);
            ci.cancel();
        }
    }

    /**
     * Icons get the delta tracker as well, so that they can be placed per frame.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void bedrockIcons(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (BedrockLocatorBar.active()) {
            BedrockLocatorBar.icons(graphics, delta);
            ci.cancel();
        }
    }
}
