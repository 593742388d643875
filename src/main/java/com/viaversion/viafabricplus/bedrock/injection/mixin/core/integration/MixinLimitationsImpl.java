/*
 * Makes the chat length limit report 512 characters when the protocol version is BEDROCK_LATEST,
 * by answering LimitationsImpl.maxChatLength before its body runs; every other version gets the
 * original result.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.protocoltranslator.LimitationsImpl;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LimitationsImpl.class, remap = false)
public abstract class MixinLimitationsImpl {

    /**
     * Injected at HEAD and cancellable, so setting a return value skips the original computation
     * entirely.
     */
    @Inject(method = "maxChatLength", at = @At("HEAD"), cancellable = true)
    private void bedrockChatLength(final ProtocolVersion protocolVersion, final CallbackInfoReturnable<Integer> cir) {
        if (BedrockProtocolVersion.BEDROCK_LATEST.equals(protocolVersion)) {
            cir.setReturnValue(512);
        }
    }
}
