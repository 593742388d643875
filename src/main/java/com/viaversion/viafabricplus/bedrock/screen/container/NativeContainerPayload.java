/*
 * Carries a NativeContainerMessage as a custom packet payload under the
 * viabedrock:native_container id.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container"));
    /**
     * Encoding and decoding delegate entirely to NativeContainerMessage.TYPE, so the payload's
     * wire form is exactly the message's own format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerPayload> CODEC = CustomPacketPayload.codec((payload, buffer) -> NativeContainerMessage.TYPE.write(buffer, payload.message), buffer -> new NativeContainerPayload(NativeContainerMessage.TYPE.read(buffer)));

    @Override
    public Type<NativeContainerPayload> type() {
        return TYPE;
    }
}
