/*
 * Checks the mixins that let ViaFabricPlus treat Bedrock as one of its versions. A single helper
 * calls each handler with one argument and a cancellable returnable callback. A Bedrock input must
 * cancel the callback and set the value: the latest Bedrock version for a name, the MODERN
 * category, or a chat limit of 512. A Java version, a plain version string or null must leave the
 * callback uncancelled so vanilla logic runs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.screen.impl.protocol.ProtocolCategory;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// ViaFabricPlus treats Bedrock as one of its versions.
class IntegrationMixinsTest {

    /**
     * Only MixinLimitationsImpl handlers get an instance; the other handlers are called with a
     * null receiver. The returned callback shows whether the handler took over and with what
     * value.
     */
    private static <T> CallbackInfoReturnable<T> call(final Class<?> mixin, final String handler, final Object argument) {
        final CallbackInfoReturnable<T> cir = new CallbackInfoReturnable<>(handler, true);
        TestClient.callMixin(mixin, handler, mixin == MixinLimitationsImpl.class ? new MixinLimitationsImpl() { } : null, argument, cir);
        return cir;
    }

    @Test
    void bedrockVersionNamesResolveToTheLatestBedrockVersion() {
        // "Bedrock 1.21" maps to BEDROCK_LATEST, not to a version matched to 1.21.
        final CallbackInfoReturnable<ProtocolVersion> bedrock = call(MixinProtocolVersion.class, "resolveBedrockVersion", "Bedrock 1.21");
        assertSame(BedrockProtocolVersion.BEDROCK_LATEST, bedrock.getReturnValue());
        assertFalse(call(MixinProtocolVersion.class, "resolveBedrockVersion", "1.21.4").isCancelled());
        assertFalse(call(MixinProtocolVersion.class, "resolveBedrockVersion", null).isCancelled());
    }

    @Test
    void bedrockIsListedAsModern() {
        assertSame(ProtocolCategory.MODERN, call(MixinProtocolCategory.class, "categorizeBedrock", BedrockProtocolVersion.BEDROCK_LATEST).getReturnValue());
        // Java 1.8.x (protocol 47) is left to the normal categorising.
        assertFalse(call(MixinProtocolCategory.class, "categorizeBedrock", ProtocolVersion.register(47, "1.8.x")).isCancelled());
    }

    @Test
    void bedrockChatTakes512Characters() {
        assertEquals(512, call(MixinLimitationsImpl.class, "bedrockChatLength", BedrockProtocolVersion.BEDROCK_LATEST).getReturnValue());
        final ProtocolVersion java = ProtocolVersion.register(770, "1.21.5");
        // For Java 1.21.5 (protocol 770) the vanilla chat length stays in force.
        assertFalse(call(MixinLimitationsImpl.class, "bedrockChatLength", java).isCancelled());
    }
}
