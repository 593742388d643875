/*
 * Sends the slot hover checks of container screens to BedrockNativeContainerScreen when the screen
 * is one, so hovering follows the native layout rather than vanilla slot positions. It also stops
 * the menu from being closed while BedrockNativeContainers is replacing its screen. Any other
 * container screen runs the vanilla code untouched.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class MixinNativeContainerSlots {

    /**
     * The screen's menu is shadowed so that the removal hook can ask whether this particular menu
     * is being replaced.
     */
    @Shadow
    @Final
    protected AbstractContainerMenu menu;

    @Inject(method = "getHoveredSlot", at = @At("HEAD"), cancellable = true)
    private void nativeHoveredSlot(final double x, final double y, final CallbackInfoReturnable<Slot> cir) {
        // Setting the return value cancels vanilla's slot search, so the result from the native
        // screen is final.
        if ((Object) this instanceof final BedrockNativeContainerScreen screen) cir.setReturnValue(screen.nativeHoveredSlot(x, y));
    }

    @Inject(method = "isHovering(Lnet/minecraft/world/inventory/Slot;DD)Z", at = @At("HEAD"), cancellable = true)
    private void nativeIsHovering(final Slot slot, final double x, final double y, final CallbackInfoReturnable<Boolean> cir) {
        // The native screen decides hovering for every slot, including slots that vanilla would
        // place elsewhere.
        if ((Object) this instanceof final BedrockNativeContainerScreen screen) cir.setReturnValue(screen.nativeIsHovering(slot, x, y));
    }

    // Swapping between the ordinary and the native screen of one menu keeps the menu open.
    @Inject(method = "removed", at = @At("HEAD"), cancellable = true)
    private void keepReplacedMenu(final CallbackInfo ci) {
        // Cancelling skips the rest of removed() only while a swap for this menu is in progress.
        // At any other time the screen closes as usual.
        if (BedrockNativeContainers.replacing(this.menu)) ci.cancel();
    }
}
