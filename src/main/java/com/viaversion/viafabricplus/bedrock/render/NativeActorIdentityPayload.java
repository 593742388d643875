/*
 * Wraps a NativeActorMessage as a custom network payload on the viabedrock:actor_state_v3 channel.
 * Its codec turns the message into buffer bytes and back through NativeActorMessage.CURRENT_TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeActorMessage;

public record NativeActorIdentityPayload(NativeActorMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorIdentityPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_state_v3"));
    /**
     * Both the writer and the reader go through CURRENT_TYPE, while the actor_state_v2 payload
     * uses TYPE. Changing only one side would break decoding of the bytes the other side wrote.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorIdentityPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeActorMessage.CURRENT_TYPE.write(buf, payload.message),
            buf -> new NativeActorIdentityPayload(NativeActorMessage.CURRENT_TYPE.read(buf))
    );

    @Override
    public Type<NativeActorIdentityPayload> type() {
        return TYPE;
    }
}
