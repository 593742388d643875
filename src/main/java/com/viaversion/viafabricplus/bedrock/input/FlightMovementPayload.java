/*
 * Wraps a `FlightMovementContext` as a Fabric custom payload so it can travel on its own plugin
 * channel. All byte-level encoding is delegated to the model's own `TYPE` serializer.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.FlightMovementContext;

public record FlightMovementPayload(FlightMovementContext context) implements CustomPacketPayload {
    /**
     * The identifier is the channel name, and both ends must use the same one or the payload is
     * never matched to this type.
     */
    public static final Type<FlightMovementPayload> TYPE = new Type<>(Identifier.parse("viabedrock:flight_movement"));
    /**
     * Reading must consume exactly what writing produced, or later fields in the buffer are
     * misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightMovementPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> FlightMovementContext.TYPE.write(buffer, payload.context),
        buffer -> new FlightMovementPayload(FlightMovementContext.TYPE.read(buffer))
    );

    @Override
    public Type<FlightMovementPayload> type() {
        return TYPE;
    }
}
