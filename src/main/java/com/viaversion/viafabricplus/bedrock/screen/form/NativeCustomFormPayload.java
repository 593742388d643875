/*
 * Wraps a NativeFormMessage as a custom play payload with id viabedrock:native_custom_form. The
 * codec delegates both writing and reading to NativeFormMessage.TYPE. BedrockNativeForms registers
 * this type and sends received payloads down the custom form path.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeFormMessage;

public record NativeCustomFormPayload(NativeFormMessage message) implements CustomPacketPayload {
    /**
     * A separate type from NativeFormPayload, so the client can route custom forms to their own
     * receiver.
     */
    public static final Type<NativeCustomFormPayload> TYPE = new Type<>(
        Identifier.parse("viabedrock:native_custom_form")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCustomFormPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativeFormMessage.TYPE.write(buffer, payload.message),
            buffer -> new NativeCustomFormPayload(NativeFormMessage.TYPE.read(buffer))
        );

    @Override
    public Type<NativeCustomFormPayload> type() {
        return TYPE;
    }
}
