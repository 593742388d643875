/*
 * Wraps a ViaBedrock ActorMotionCommand as a custom play payload under the
 * viabedrock:actor_motion_v1 id, with encoding and decoding both handed to
 * ActorMotionCommand.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.ActorMotionCommand;

public record ActorMotionPayload(ActorMotionCommand command) implements CustomPacketPayload {
    public static final Type<ActorMotionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_motion_v1"));
    /**
     * Writer and reader go through the same ActorMotionCommand.TYPE, so a change to one side must
     * be mirrored in the other or the buffer will be misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ActorMotionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> ActorMotionCommand.TYPE.write(buffer, payload.command),
            buffer -> new ActorMotionPayload(ActorMotionCommand.TYPE.read(buffer))
    );

    @Override
    public Type<ActorMotionPayload> type() {
        return TYPE;
    }
}
