/*
 * Carries one NativeContainerMessage encoded with FAMILIES_TYPE on its own channel. Reading and
 * writing are delegated to that codec, and the record only supplies the payload Type.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerFamiliesPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerFamiliesPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_v3"));
    /**
     * Both directions use FAMILIES_TYPE. The same message class is encoded differently by the
     * CURRENT_TYPE payload, so the two codecs are not interchangeable.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerFamiliesPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.FAMILIES_TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerFamiliesPayload(NativeContainerMessage.FAMILIES_TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerFamiliesPayload> type() {
        return TYPE;
    }
}
