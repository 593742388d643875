/*
 * Skips each of ten HUD extraction steps at its start whenever BedrockHudVisibility reports the
 * matching Bedrock HUD element as hidden. It also lets BedrockLocatorBar decide whether the
 * contextual info bar counts as having waypoints. Every hide hook goes through one helper, so the
 * check and cancel behave the same for all of them.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.hud.BedrockHudVisibility;
import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;

import net.minecraft.client.gui.Hud;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.generated.HudElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class MixinBedrockHudVisibility {

    /**
     * This handler is static because extractCrosshair is static, and a callback handler must match
     * its target's static modifier.
     */
    @Inject(method = "extractCrosshair", at = @At("HEAD"), cancellable = true)
    private static void hideCrosshair(final CallbackInfo ci) {
        skip(HudElement.CROSSHAIR, ci);
    }

    @Inject(method = "extractItemHotbar", at = @At("HEAD"), cancellable = true)
    private void hideHotbar(final CallbackInfo ci) {
        skip(HudElement.HOTBAR, ci);
    }

    /**
     * The heart row maps to Bedrock's HEALTH element.
     */
    @Inject(method = "extractHearts", at = @At("HEAD"), cancellable = true)
    private void hideHealth(final CallbackInfo ci) {
        skip(HudElement.HEALTH, ci);
    }

    /**
     * Static for the same reason as the crosshair hook, since extractArmor is static.
     */
    @Inject(method = "extractArmor", at = @At("HEAD"), cancellable = true)
    private static void hideArmor(final CallbackInfo ci) {
        skip(HudElement.ARMOR, ci);
    }

    @Inject(method = "extractFood", at = @At("HEAD"), cancellable = true)
    private void hideHunger(final CallbackInfo ci) {
        skip(HudElement.HUNGER, ci);
    }

    @Inject(method = "extractAirBubbles", at = @At("HEAD"), cancellable = true)
    private void hideAirBubbles(final CallbackInfo ci) {
        skip(HudElement.AIR_BUBBLES, ci);
    }

    /**
     * Vehicle health maps to HORSE_HEALTH, so hiding that element hides the bar for any vehicle
     * this method draws.
     */
    @Inject(method = "extractVehicleHealth", at = @At("HEAD"), cancellable = true)
    private void hideHorseHealth(final CallbackInfo ci) {
        skip(HudElement.HORSE_HEALTH, ci);
    }

    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void hideStatusEffects(final CallbackInfo ci) {
        skip(HudElement.STATUS_EFFECTS, ci);
    }

    @Inject(method = "extractSelectedItemName", at = @At("HEAD"), cancellable = true)
    private void hideItemTextPopup(final CallbackInfo ci) {
        skip(HudElement.ITEM_TEXT_POPUP, ci);
    }

    /**
     * Canceling here skips the whole contextual bar, not one kind of content inside it.
     */
    @Inject(method = "extractContextualInfoBar", at = @At("HEAD"), cancellable = true)
    private void hideProgressBar(final CallbackInfo ci) {
        skip(HudElement.PROGRESS_BAR, ci);
    }

    /**
     * The Java answer is passed in, so the locator code decides the final result with vanilla's
     * waypoint state as input.
     */
    @ModifyExpressionValue(method = "nextContextualInfoState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/waypoints/ClientWaypointManager;hasWaypoints()Z"))
    private boolean bedrockWaypoints(final boolean javaWaypoints) {
        return BedrockLocatorBar.hasWaypoints(javaWaypoints);
    }

    /**
     * A cancel at HEAD skips the whole extraction. When the element is visible, the vanilla method
     * runs untouched.
     */
    private static void skip(final HudElement element, final CallbackInfo ci) {
        if (BedrockHudVisibility.hidden(element)) {
            ci.cancel();
        }
    }
}
