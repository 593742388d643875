/*
 * Incoming payload with the server's `VehiclePredictionContext`. `BedrockVehiclePredictions`
 * registers it as clientbound, and its session decides whether to store the decoded context.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.VehiclePredictionContext;

public record VehiclePredictionContextPayload(VehiclePredictionContext context) implements CustomPacketPayload {
    /**
     * The receiver in `BedrockVehiclePredictions` listens on this type, so the identifier must
     * match what the server sends.
     */
    public static final Type<VehiclePredictionContextPayload> TYPE = new Type<>(Identifier.parse("viabedrock:vehicle_prediction_context"));
    /**
     * All field encoding is delegated to `VehiclePredictionContext.TYPE`; this record only wraps
     * the result.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionContextPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> VehiclePredictionContext.TYPE.write(buffer, payload.context),
        buffer -> new VehiclePredictionContextPayload(VehiclePredictionContext.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionContextPayload> type() {
        return TYPE;
    }
}
