/*
 * Gives GuiGraphicsExtractor an item opacity that is set and read through IBedrockGuiItemOpacity.
 * The opacity is copied onto each GuiItemRenderState submitted by item(ItemStack, int, int), and
 * the GUI renderer's blit hook then applies it. While a BedrockNativeContainerScreen is open, that
 * screen draws item counts and durability bars in place of vanilla.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphicsExtractor.class)
public abstract class MixinNativeGuiItemOpacity implements IBedrockGuiItemOpacity {

    /**
     * The opacity starts fully opaque and keeps its value until it is set again. A caller that
     * lowers it for one item must restore it afterwards, or every later item drawn through this
     * extractor inherits the lower value.
     */
    @Unique
    private float nativeItemOpacity = 1.0f;

    @Override
    public float stackanvil$itemOpacity() {
        return nativeItemOpacity;
    }

    @Override
    public void stackanvil$itemOpacity(final float opacity) {
        nativeItemOpacity = opacity;
    }

    // Hands the opacity on to the item state that the GUI renderer blits.
    @ModifyArg(method = "item(Lnet/minecraft/world/item/ItemStack;II)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/state/gui/GuiRenderState;submitItem(Lnet/minecraft/client/renderer/state/gui/GuiItemRenderState;)V"))
    private GuiItemRenderState nativeItemOpacity(final GuiItemRenderState state) {
        ((IBedrockGuiItemOpacity) (Object) state).stackanvil$itemOpacity(nativeItemOpacity);
        // The same state object is submitted, now carrying the opacity that was current when it
        // was submitted.
        return state;
    }

    // A native container draws counts and durability bars from its own scene.
    @Inject(method = "itemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V",
            at = @At("HEAD"), cancellable = true)
    private void nativeDecorations(final Font font, final ItemStack stack, final int x, final int y, final String count, final CallbackInfo ci) {
        // This checks the open screen rather than the caller, so every decoration drawn while a
        // native container is open is routed to that container.
        if (Minecraft.getInstance().gui.screen() instanceof final BedrockNativeContainerScreen screen) {
            screen.nativeDecorations(stack, count);
            ci.cancel();
        }
    }
}
