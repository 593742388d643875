/*
 * Converts the scaled mouse coordinates computed by the button, move, scroll and
 * accumulated-movement handlers into the viewport units of a NativeUiScreen when one is open. With
 * any other screen, or with no screen, the scaled values pass through unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Mouse events reach a native screen in the native viewport's units.
@Mixin(MouseHandler.class)
public abstract class MixinNativeUiPointer {

    /**
     * The client is shadowed so that each hook can read the screen that is currently open.
     */
    @Shadow
    @Final
    private Minecraft minecraft;

    @ModifyExpressionValue(method = {"onButton", "onMove", "onScroll", "handleAccumulatedMovement"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/MouseHandler;getScaledXPos(Lcom/mojang/blaze3d/platform/Window;)D"))
    private double nativeX(final double x) {
        // The open screen is checked again on every call because it can change between events. The
        // x and y coordinates both go through the same pointer mapping of the viewport.
        return this.minecraft.gui.screen() instanceof final NativeUiScreen screen ? screen.nativeViewport().pointer(x) : x;
    }

    @ModifyExpressionValue(method = {"onButton", "onMove", "onScroll", "handleAccumulatedMovement"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/MouseHandler;getScaledYPos(Lcom/mojang/blaze3d/platform/Window;)D"))
    private double nativeY(final double y) {
        return this.minecraft.gui.screen() instanceof final NativeUiScreen screen ? screen.nativeViewport().pointer(y) : y;
    }
}
