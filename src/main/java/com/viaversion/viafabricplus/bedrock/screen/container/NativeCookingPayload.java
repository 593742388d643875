/*
 * Wraps a native cooking message so it can travel as a Minecraft custom packet payload. The codec
 * hands both directions to the message type's own serializer, so the wire layout is whatever that
 * serializer defines.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeCookingMessage;

public record NativeCookingPayload(NativeCookingMessage message) implements CustomPacketPayload {

    public static final Type<NativeCookingPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_cooking"));
    /**
     * The writer and reader must stay symmetric, because the reader consumes exactly what the
     * writer emitted, in the same order; changing only one side breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeCookingMessage.TYPE.write(buffer, payload.message),
            buffer -> new NativeCookingPayload(NativeCookingMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingPayload> type() {
        return TYPE;
    }

}
