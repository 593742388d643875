/*
 * Wraps a NativeFishingEvent as a custom payload on the viabedrock:fishing_event_v1 channel, and
 * reads and writes it through NativeFishingEvent.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeFishingEvent;

/**
 * The component is named message even though it holds a NativeFishingEvent, and the encoder
 * reaches it through that name.
 */
public record NativeFishingEventPayload(NativeFishingEvent message) implements CustomPacketPayload {
    public static final Type<NativeFishingEventPayload> TYPE = new Type<>(Identifier.parse("viabedrock:fishing_event_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFishingEventPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeFishingEvent.TYPE.write(buf, payload.message),
            buf -> new NativeFishingEventPayload(NativeFishingEvent.TYPE.read(buf))
    );

    @Override
    public Type<NativeFishingEventPayload> type() {
        // Returns the static TYPE, so each instance reports the fishing_event_v1 id.
        return TYPE;
    }
}
