/*
 * Routes HUD drawing and ticking through BedrockHudOverlays. Root overlays are drawn after the
 * vanilla HUD state is extracted, while title and action-bar overlays can replace the vanilla
 * ones. Overlay state advances at the end of each HUD tick.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeHudPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class MixinNativeHudOverlays {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void nativeRoot(
        final GuiGraphicsExtractor graphics,
        final DeltaTracker delta,
        final CallbackInfo ci
    ) {
        // Root overlays are drawn last, on top of the vanilla HUD, and are skipped entirely while
        // the HUD is hidden.
        if (!((Hud) (Object) this).isHidden()) BedrockHudOverlays.draw(NativeHudPayload.Kind.ROOT, graphics, delta);
    }

    @Inject(method = "extractTitle", at = @At("HEAD"), cancellable = true)
    private void nativeTitle(
        final GuiGraphicsExtractor graphics,
        final DeltaTracker delta,
        final CallbackInfo ci
    ) {
        // The title and action-bar hooks do not check isHidden. A true return means an overlay
        // handled this kind, so the vanilla title is cancelled; otherwise vanilla draws too.
        if (BedrockHudOverlays.draw(NativeHudPayload.Kind.TITLE, graphics, delta)) ci.cancel();
    }

    @Inject(method = "extractOverlayMessage", at = @At("HEAD"), cancellable = true)
    private void nativeActionbar(
        final GuiGraphicsExtractor graphics,
        final DeltaTracker delta,
        final CallbackInfo ci
    ) {
        // Same rule for the action bar: a true result from draw cancels the vanilla overlay
        // message.
        if (BedrockHudOverlays.draw(NativeHudPayload.Kind.ACTIONBAR, graphics, delta)) ci.cancel();
    }

    @Inject(method = "tick()V", at = @At("TAIL"))
    private void tickNativeOverlays(final CallbackInfo ci) {
        // Runs after the vanilla HUD tick, once per tick for all overlay kinds.
        BedrockHudOverlays.tick();
    }
}
