/*
 * Outgoing payload with a client `VehiclePrediction`. `BedrockVehiclePredictions` registers it as
 * serverbound, and `capture` checks `canSend` for this type before sampling.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.VehiclePrediction;

public record VehiclePredictionPayload(VehiclePrediction prediction) implements CustomPacketPayload {
    /**
     * `ClientPlayNetworking.canSend` checks this type, so sending works only when the server
     * announces the same identifier.
     */
    public static final Type<VehiclePredictionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:vehicle_prediction_v1"));
    /**
     * The codec writes and reads through `VehiclePrediction.TYPE` and holds no wire format of its
     * own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> VehiclePrediction.TYPE.write(buffer, payload.prediction),
        buffer -> new VehiclePredictionPayload(VehiclePrediction.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionPayload> type() {
        return TYPE;
    }
}
