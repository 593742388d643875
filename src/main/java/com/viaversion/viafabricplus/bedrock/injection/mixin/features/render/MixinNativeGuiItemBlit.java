/*
 * Carries a per-item opacity into the final blit of GUI items. The item's render state, extended
 * through IBedrockGuiItemOpacity, holds an opacity, and NativeInventoryItemOpacity folds it into
 * the blit just before the blit is submitted to the current layer.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemOpacity;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(GuiRenderer.class)
public abstract class MixinNativeGuiItemBlit {

    // A GUI item is blitted from the item atlas with the opacity its state carries.
    @ModifyArg(method = "submitBlitFromItemAtlas", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/state/gui/GuiRenderState;submitBlitToCurrentLayer(Lnet/minecraft/client/renderer/state/gui/BlitRenderState;)V"))
    private BlitRenderState nativeItemOpacity(final BlitRenderState blit, @Local(argsOnly = true) final GuiItemRenderState item) {
        // The item render state is cast to the opacity interface added by mixin. The blit returned
        // here replaces the one vanilla would submit.
        return NativeInventoryItemOpacity.apply(blit, ((IBedrockGuiItemOpacity) (Object) item).stackanvil$itemOpacity());
    }
}
