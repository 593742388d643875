/*
 * Wraps an ActorSpatialCommand as a custom packet payload so it can travel through the game's
 * custom-payload channel. The codec hands both directions to the command's own TYPE serializer.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.ActorSpatialCommand;

public record ActorSpatialPayload(ActorSpatialCommand message) implements CustomPacketPayload {

    /**
     * Channel identifier under which this payload is registered and matched.
     */
    public static final Type<ActorSpatialPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_spatial"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ActorSpatialPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> ActorSpatialCommand.TYPE.write(buffer, payload.message),
        buffer -> new ActorSpatialPayload(ActorSpatialCommand.TYPE.read(buffer))
    );

    @Override
    public Type<ActorSpatialPayload> type() {
        return TYPE;
    }

}
