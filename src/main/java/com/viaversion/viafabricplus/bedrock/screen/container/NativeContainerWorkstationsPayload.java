/*
 * Custom packet payload that carries a NativeContainerMessage on the
 * viabedrock:native_container_v4 channel, read and written through
 * NativeContainerMessage.WORKSTATIONS_TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerWorkstationsPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerWorkstationsPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_v4"));
    /**
     * The body uses the message's WORKSTATIONS_TYPE serializer, so both sides of this channel must
     * use that same layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerWorkstationsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.WORKSTATIONS_TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerWorkstationsPayload(NativeContainerMessage.WORKSTATIONS_TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerWorkstationsPayload> type() {
        return TYPE;
    }
}
