/*
 * Wraps one NativeContainerData as a custom payload on its own channel. The codec delegates
 * reading and writing to NativeContainerData.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeContainerData;

public record NativeContainerDataPayload(NativeContainerData data) implements CustomPacketPayload {
    public static final Type<NativeContainerDataPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_data"));
    /**
     * The record adds no fields of its own, so the bytes are exactly what NativeContainerData.TYPE
     * writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerDataPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerData.TYPE.write(buffer, payload.data),
        buffer -> new NativeContainerDataPayload(NativeContainerData.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerDataPayload> type() {
        return TYPE;
    }
}
