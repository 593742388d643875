/*
 * Custom payload holding one `PlayerInput` sample, encoded and decoded by the input model's `TYPE`
 * serializer.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.PlayerInput;

public record RawInputPayload(PlayerInput input) implements CustomPacketPayload {
    /**
     * The identifier names the channel this input travels on and must match the other side.
     */
    public static final Type<RawInputPayload> TYPE = new Type<>(Identifier.parse("viabedrock:raw_input"));
    /**
     * The read side must mirror the write side exactly, since both share one buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RawInputPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInput.TYPE.write(buffer, payload.input),
        buffer -> new RawInputPayload(PlayerInput.TYPE.read(buffer))
    );

    @Override
    public Type<RawInputPayload> type() {
        return TYPE;
    }
}
