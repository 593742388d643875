/*
 * Carries a NativeCustomEntityMessage as a custom payload on the viabedrock:custom_entity channel.
 * Both directions of its byte encoding go to NativeCustomEntityMessage.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeCustomEntityMessage;

public record NativeCustomEntityPayload(NativeCustomEntityMessage message) implements CustomPacketPayload {
    public static final Type<NativeCustomEntityPayload> TYPE = new Type<>(Identifier.parse("viabedrock:custom_entity"));
    /**
     * The encoder and decoder share one TYPE, so the bytes written here are parsed by the matching
     * reader. Replacing either lambda's serializer on its own would misread the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCustomEntityPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeCustomEntityMessage.TYPE.write(buf, payload.message),
            buf -> new NativeCustomEntityPayload(NativeCustomEntityMessage.TYPE.read(buf))
    );

    @Override
    public Type<NativeCustomEntityPayload> type() {
        return TYPE;
    }
}
