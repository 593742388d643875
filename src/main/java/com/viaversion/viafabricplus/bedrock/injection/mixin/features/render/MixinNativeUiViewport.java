/*
 * Replaces the width and height that Screen.init receives with a NativeUiScreen's viewport size,
 * before init stores or uses them. Any other screen keeps the size it was given.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Native screens lay out in the native viewport's units, not in the Java GUI's.
@Mixin(Screen.class)
public abstract class MixinNativeUiViewport {

    /**
     * Ordinals 0 and 1 select the first and second int parameters, width and height, so each hook
     * changes only its own argument.
     */
    @ModifyVariable(method = "init(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int nativeWidth(final int width) {
        return this instanceof final NativeUiScreen screen ? screen.nativeViewport().width() : width;
    }

    @ModifyVariable(method = "init(II)V", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int nativeHeight(final int height) {
        return this instanceof final NativeUiScreen screen ? screen.nativeViewport().height() : height;
    }
}
