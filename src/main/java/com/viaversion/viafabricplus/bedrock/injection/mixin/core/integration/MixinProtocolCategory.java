/*
 * Puts the Bedrock protocol version in the MODERN category by answering ProtocolCategory.of early
 * for BEDROCK_LATEST; every other version is categorized by the original method.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.screen.impl.protocol.ProtocolCategory;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProtocolCategory.class, remap = false)
public abstract class MixinProtocolCategory {

    @Inject(method = "of", at = @At("HEAD"), cancellable = true)
    private static void categorizeBedrock(final ProtocolVersion protocolVersion, final CallbackInfoReturnable<ProtocolCategory> cir) {
        // equals is called on the constant, so a null protocolVersion falls through to the
        // original method instead of throwing here.
        if (BedrockProtocolVersion.BEDROCK_LATEST.equals(protocolVersion)) {
            cir.setReturnValue(ProtocolCategory.MODERN);
        }
    }
}
