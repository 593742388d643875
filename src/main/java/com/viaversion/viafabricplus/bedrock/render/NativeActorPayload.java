/*
 * Carries a NativeActorMessage as a custom payload on the viabedrock:actor_state_v2 channel, and
 * encodes and decodes it with NativeActorMessage.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeActorMessage;

public record NativeActorPayload(NativeActorMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_state_v2"));
    /**
     * The same message class also travels under actor_state_v3 through CURRENT_TYPE. This codec
     * stays on TYPE for both directions, so the two lambdas must keep using the same serializer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeActorMessage.TYPE.write(buf, payload.message),
            buf -> new NativeActorPayload(NativeActorMessage.TYPE.read(buf))
    );

    @Override
    public Type<NativeActorPayload> type() {
        return TYPE;
    }
}
