/*
 * Carries a NativeActorPickingMessage as a custom payload on the viabedrock:actor_picking channel.
 * Its codec hands the buffer straight to NativeActorPickingMessage.TYPE for writing and reading.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeActorPickingMessage;

public record NativeActorPickingPayload(NativeActorPickingMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorPickingPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_picking"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorPickingPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeActorPickingMessage.TYPE.write(buf, payload.message),
            buf -> new NativeActorPickingPayload(NativeActorPickingMessage.TYPE.read(buf))
    );

    @Override
    public Type<NativeActorPickingPayload> type() {
        // Every instance returns the one shared static TYPE, so all picking payloads report the
        // same actor_picking id.
        return TYPE;
    }
}
