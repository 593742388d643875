/*
 * Wraps the call in Gui.extractRenderState that extracts the current screen, so a screen
 * implementing NativeUiScreen draws through a NativeUiGraphics built on its own viewport. Mouse
 * coordinates are first converted with the viewport's pointer method. The converted values go both
 * into the graphics wrapper and to the screen itself. Any other screen gets the original call with
 * untouched arguments.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiGraphics;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Gui.class)
public abstract class MixinNativeUiExtraction {
    /**
     * Game and render state that are passed into each NativeUiGraphics; they are not read anywhere
     * else here.
     */
    @Shadow @Final private Minecraft minecraft;

    @Shadow @Final private GuiRenderState guiRenderState;

    @WrapOperation(method = "extractRenderState",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderStateWithTooltipAndSubtitles("
                            + "Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void nativeExtraction(
            Screen screen,
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            Operation<Void> original
    ) {
        if (screen instanceof NativeUiScreen nativeScreen) {
            NativeUiViewport viewport = nativeScreen.nativeViewport();
            // The cast truncates toward zero, so a pointer value of 12.7 becomes 12 and -0.5
            // becomes 0.
            int nativeMouseX = (int) viewport.pointer(mouseX);
            int nativeMouseY = (int) viewport.pointer(mouseY);
            original.call(
                    screen,
                    new NativeUiGraphics(
                            this.minecraft,
                            this.guiRenderState,
                            graphics,
                            viewport,
                            nativeMouseX,
                            nativeMouseY
                    ),
                    nativeMouseX,
                    nativeMouseY,
                    partialTick
            );
            // Returning here stops the unconverted call below from also running, which would
            // extract the screen a second time.
            return;
        }

        original.call(screen, graphics, mouseX, mouseY, partialTick);
    }
}
