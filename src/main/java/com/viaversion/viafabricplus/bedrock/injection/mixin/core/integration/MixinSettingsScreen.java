/*
 * Supplies custom list rows for two Bedrock setting types when SettingsScreen.entry builds a row
 * for a Setting: ActionSetting becomes ActionListEntry and ParticleViewDistanceSetting becomes
 * ParticleViewDistanceEntry. Any other setting, including null, which fails both instanceof
 * checks, is handled by the original method.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.bedrock.screen.settings.ActionListEntry;
import com.viaversion.viafabricplus.bedrock.screen.settings.ParticleViewDistanceEntry;
import com.viaversion.viafabricplus.bedrock.settings.ActionSetting;
import com.viaversion.viafabricplus.bedrock.settings.ParticleViewDistanceSetting;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.impl.SettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SettingsScreen.class, remap = false)
public abstract class MixinSettingsScreen {

    @Inject(method = "entry", at = @At("HEAD"), cancellable = true)
    private static void bedrockActionEntry(final Setting setting, final CallbackInfoReturnable<VFPListEntry> cir) {
        if (setting instanceof ActionSetting actionSetting) {
            cir.setReturnValue(new ActionListEntry(actionSetting));
            // Returning here stops the second check from running once a value is set, so the first
            // match wins if a setting ever satisfied both checks.
            return;
        }

        if (setting instanceof ParticleViewDistanceSetting particleSetting) {
            cir.setReturnValue(new ParticleViewDistanceEntry(particleSetting));
        }
    }
}
