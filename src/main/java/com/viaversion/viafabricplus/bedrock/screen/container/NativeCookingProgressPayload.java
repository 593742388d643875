/*
 * Wraps a cooking progress update as a Minecraft custom packet payload under its own identifier,
 * distinct from the full cooking message. Encoding and decoding both go to the progress type's
 * serializer.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeCookingProgress;

public record NativeCookingProgressPayload(NativeCookingProgress progress) implements CustomPacketPayload {

    public static final Type<NativeCookingProgressPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_cooking_progress"));
    /**
     * Writer and reader must stay symmetric; each side uses the same progress serializer, so the
     * wire format is defined there alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingProgressPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeCookingProgress.TYPE.write(buffer, payload.progress),
            buffer -> new NativeCookingProgressPayload(NativeCookingProgress.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingProgressPayload> type() {
        return TYPE;
    }

}
