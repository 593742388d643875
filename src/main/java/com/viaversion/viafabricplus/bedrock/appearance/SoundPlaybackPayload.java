/*
 * Wraps a ViaBedrock sound playback message as a Minecraft custom packet payload, reusing the
 * message's own type for encoding and decoding.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.SoundPlaybackMessage;

public record SoundPlaybackPayload(SoundPlaybackMessage message) implements CustomPacketPayload {
    public static final Type<SoundPlaybackPayload> TYPE = new Type<>(Identifier.parse("viabedrock:sound_playback"));
    /**
     * The codec only forwards to `SoundPlaybackMessage.TYPE`, so the payload's bytes are exactly
     * the message's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoundPlaybackPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> SoundPlaybackMessage.TYPE.write(buffer, payload.message),
            buffer -> new SoundPlaybackPayload(SoundPlaybackMessage.TYPE.read(buffer))
    );

    @Override
    public Type<SoundPlaybackPayload> type() {
        return TYPE;
    }
}
