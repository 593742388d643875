/*
 * Gives each BedrockGuiActorContext its own GuiEntityRenderer, so entity pictures tied to a
 * context are prepared apart from the shared vanilla renderer. Each preparePictureInPicture pass
 * clears the used set at its head and records every context met while preparing picture states. At
 * the pass's tail it closes and drops the renderers whose context went unused. Closing the
 * GuiRenderer closes all remaining context renderers. Only an entity state whose vanilla renderer
 * is a GuiEntityRenderer and whose frame context is non-null takes this path; everything else goes
 * to the original renderer.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.pip.GuiEntityRenderer;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
public abstract class MixinNativeUiPictures {
    /**
     * Keyed by identity, so two context objects that compare equal still get separate renderers; a
     * renderer survives only while its context keeps appearing in each pass.
     */
    @Unique private final Map<BedrockGuiActorContext, GuiEntityRenderer> nativePictures = new IdentityHashMap<>();
    /**
     * Contexts seen during the current pass, also compared by identity so it matches the map's
     * keys.
     */
    @Unique private final Set<BedrockGuiActorContext> usedNativePictures = Collections.newSetFromMap(new IdentityHashMap<>());

    @Inject(method = "preparePictureInPicture", at = @At("HEAD"))
    private void beginNativePictures(CallbackInfo callback) {
        // Reset at the start of the pass so that the tail cleanup keeps only renderers used in
        // this pass.
        this.usedNativePictures.clear();
    }

    @WrapOperation(method = "preparePictureInPictureState",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/render/pip/PictureInPictureRenderer;"
                            + "prepare(Lnet/minecraft/client/renderer/state/gui/pip/PictureInPictureRenderState;"
                            + "Lnet/minecraft/client/renderer/state/gui/GuiRenderState;"
                            + "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher;I)V"))
    private void prepareNativePicture(
            PictureInPictureRenderer<?> original,
            PictureInPictureRenderState state,
            GuiRenderState guiState,
            FeatureRenderDispatcher features,
            int invalidationScale,
            Operation<Void> operation
    ) {
        // The frame of the entity render state yields the context, and null means the state is not
        // bound to one.
        BedrockGuiActorContext context = state instanceof GuiEntityRenderState entity
                && original instanceof GuiEntityRenderer
                ? BedrockGuiActorContext.frame(entity.renderState()) : null;
        if (context == null) {
            operation.call(original, state, guiState, features, invalidationScale);
            return;
        }

        // Recorded before preparing so that the tail of this pass will not close this renderer.
        this.usedNativePictures.add(context);
        // A renderer is created the first time a context is seen and is reused on later passes.
        GuiEntityRenderer picture = this.nativePictures.computeIfAbsent(
                context,
                key -> new GuiEntityRenderer(Minecraft.getInstance().getEntityRenderDispatcher())
        );
        // The cast holds because context is non-null only when state is a GuiEntityRenderState;
        // the original renderer's prepare is never called for these states.
        picture.prepare((GuiEntityRenderState) state, guiState, features, invalidationScale);
    }

    @Inject(method = "preparePictureInPicture", at = @At("TAIL"))
    private void retireUnusedNativePictures(CallbackInfo callback) {
        this.nativePictures.entrySet().removeIf(entry -> {
            if (this.usedNativePictures.contains(entry.getKey())) {
                return false;
            }
            // Closed before removal so its resources are released, and returning true makes
            // removeIf drop the entry.
            entry.getValue().close();
            return true;
        });
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void closeNativePictures(CallbackInfo callback) {
        // This also covers renderers that were used in the last pass and so were kept by the tail
        // cleanup.
        this.nativePictures.values().forEach(PictureInPictureRenderer::close);
        this.nativePictures.clear();
        this.usedNativePictures.clear();
    }
}
