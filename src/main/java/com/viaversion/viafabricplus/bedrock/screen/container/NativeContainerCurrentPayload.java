/*
 * Carries one NativeContainerMessage using the message type's CURRENT_TYPE codec. This pairs the
 * record with a Type so it can be registered and received as a custom payload.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerCurrentPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerCurrentPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_v2"));
    /**
     * Uses CURRENT_TYPE, not another message codec, for both directions. A reader and writer that
     * disagree would desynchronise the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerCurrentPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.CURRENT_TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerCurrentPayload(NativeContainerMessage.CURRENT_TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerCurrentPayload> type() {
        return TYPE;
    }
}
