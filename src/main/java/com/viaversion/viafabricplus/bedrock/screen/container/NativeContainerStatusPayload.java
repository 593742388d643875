/*
 * Custom packet payload that carries one NativeContainerStatus on the
 * viabedrock:native_container_status channel, with its codec handing the body to
 * NativeContainerStatus.TYPE in both directions.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeContainerStatus;

public record NativeContainerStatusPayload(NativeContainerStatus status) implements CustomPacketPayload {
    public static final Type<NativeContainerStatusPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_status"));
    /**
     * CustomPacketPayload.codec takes the encoder first and the decoder second; only the status
     * body is written, with no extra fields around it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerStatusPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerStatus.TYPE.write(buffer, payload.status),
        buffer -> new NativeContainerStatusPayload(NativeContainerStatus.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerStatusPayload> type() {
        return TYPE;
    }
}
