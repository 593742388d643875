/*
 * Carries one NativeSkinFragment as a custom payload on the viabedrock:player_skin channel,
 * serialized in both directions by NativeSkinFragment.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeSkinFragment;

/**
 * The record's single component is fragment. The encoder reads it via payload.fragment, and the
 * decoder fills it from NativeSkinFragment.TYPE.read.
 */
public record NativeSkinPayload(NativeSkinFragment fragment) implements CustomPacketPayload {
    public static final Type<NativeSkinPayload> TYPE = new Type<>(Identifier.parse("viabedrock:player_skin"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkinPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeSkinFragment.TYPE.write(buf, payload.fragment),
            buf -> new NativeSkinPayload(NativeSkinFragment.TYPE.read(buf))
    );

    @Override
    public Type<NativeSkinPayload> type() {
        return TYPE;
    }
}
