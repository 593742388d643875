/*
 * Reports each screen passed to setScreen to BedrockNativeContainers once the client has finished
 * installing it, including null when a screen is closed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinNativeScreenInstalled {

    @Inject(method = "setScreen", at = @At("TAIL"))
    private void nativeScreenInstalled(final Screen screen, final CallbackInfo ci) {
        // This runs at the end of setScreen, so the new screen is already current when the native
        // containers react to it.
        BedrockNativeContainers.screenInstalled(screen);
    }
}
