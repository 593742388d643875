/*
 * Packs a `PlayerPrediction` into a custom payload. The codec forwards writing and reading to the
 * prediction model's `TYPE` serializer.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.PlayerPrediction;

public record PlayerPredictionPayload(PlayerPrediction prediction) implements CustomPacketPayload {
    /**
     * Both ends must use exactly this channel identifier, or the prediction is routed to no
     * handler.
     */
    public static final Type<PlayerPredictionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:player_prediction_v7"));
    /**
     * Decoding builds a fresh record from whatever `PlayerPrediction.TYPE` reads, so the format
     * lives entirely in that serializer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPredictionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerPrediction.TYPE.write(buffer, payload.prediction),
        buffer -> new PlayerPredictionPayload(PlayerPrediction.TYPE.read(buffer))
    );

    /**
     * Fabric uses the returned type to choose this record's channel and codec.
     */
    @Override
    public Type<PlayerPredictionPayload> type() {
        return TYPE;
    }
}
