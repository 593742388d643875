/*
 * Wraps a ViaBedrock block identifier message as a Minecraft custom packet payload, so it can
 * travel on its own channel using the message's own wire format.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeBlockIdentifiers;

public record NativeBlockIdentifiersPayload(NativeBlockIdentifiers message) implements CustomPacketPayload {
    public static final Type<NativeBlockIdentifiersPayload> TYPE = new Type<>(Identifier.parse("viabedrock:block_identifiers_v3"));
    /**
     * Both directions delegate to `NativeBlockIdentifiers.TYPE`, so the payload adds no bytes of
     * its own around the message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBlockIdentifiersPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeBlockIdentifiers.TYPE.write(buffer, payload.message),
            buffer -> new NativeBlockIdentifiersPayload(NativeBlockIdentifiers.TYPE.read(buffer))
    );

    @Override
    public Type<NativeBlockIdentifiersPayload> type() {
        return TYPE;
    }
}
