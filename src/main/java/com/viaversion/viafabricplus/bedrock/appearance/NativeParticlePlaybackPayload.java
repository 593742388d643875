/*
 * Wraps a ViaBedrock particle playback message as a Minecraft custom packet payload on a dedicated
 * channel, encoded exactly as the message type encodes itself.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeParticlePlaybackMessage;

public record NativeParticlePlaybackPayload(NativeParticlePlaybackMessage message) implements CustomPacketPayload {
    public static final Type<NativeParticlePlaybackPayload> TYPE = new Type<>(Identifier.parse("viabedrock:particle_playback"));
    /**
     * Writing and reading both go through `NativeParticlePlaybackMessage.TYPE`, so this codec
     * carries the message bytes unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeParticlePlaybackPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeParticlePlaybackMessage.TYPE.write(buffer, payload.message),
            buffer -> new NativeParticlePlaybackPayload(NativeParticlePlaybackMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeParticlePlaybackPayload> type() {
        return TYPE;
    }
}
