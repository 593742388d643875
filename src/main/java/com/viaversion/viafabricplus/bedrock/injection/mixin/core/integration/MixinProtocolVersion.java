/*
 * Resolves any version string starting with "Bedrock" to BEDROCK_LATEST inside
 * ProtocolVersion.getClosest, before the original lookup runs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProtocolVersion.class, remap = false)
public abstract class MixinProtocolVersion {

    @Inject(method = "getClosest", at = @At("HEAD"), cancellable = true)
    private static void resolveBedrockVersion(final String versionString, final CallbackInfoReturnable<ProtocolVersion> cir) {
        // The null check comes first so startsWith is never called on null. The match is a
        // case-sensitive prefix: "Bedrock 1.21" matches, "bedrock" does not and reaches the
        // original method.
        if (versionString != null && versionString.startsWith("Bedrock")) {
            cir.setReturnValue(BedrockProtocolVersion.BEDROCK_LATEST);
        }
    }
}
