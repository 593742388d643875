/*
 * Wraps a NativeAnimationMessage in a custom payload on the viabedrock:actor_animation channel,
 * and leaves all serialization to NativeAnimationMessage.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeAnimationMessage;

public record NativeAnimationPayload(NativeAnimationMessage message) implements CustomPacketPayload {
    public static final Type<NativeAnimationPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_animation"));
    /**
     * The encoder lambda takes the payload first and the buffer second. The decoder takes only the
     * buffer and builds a new record from whatever TYPE reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeAnimationPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeAnimationMessage.TYPE.write(buf, payload.message),
            buf -> new NativeAnimationPayload(NativeAnimationMessage.TYPE.read(buf))
    );

    @Override
    public Type<NativeAnimationPayload> type() {
        return TYPE;
    }
}
