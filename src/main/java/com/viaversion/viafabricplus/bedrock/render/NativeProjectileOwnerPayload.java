/*
 * Carries a NativeProjectileOwnerMessage as a custom payload on the viabedrock:projectile_owner_v1
 * channel. NativeProjectileOwnerMessage.TYPE does all of the reading and writing of its bytes.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeProjectileOwnerMessage;

public record NativeProjectileOwnerPayload(NativeProjectileOwnerMessage message) implements CustomPacketPayload {
    public static final Type<NativeProjectileOwnerPayload> TYPE = new Type<>(Identifier.parse("viabedrock:projectile_owner_v1"));
    /**
     * CustomPacketPayload.codec pairs a writer that takes (payload, buffer) with a reader that
     * takes only the buffer. The reader wraps whatever TYPE decodes in a fresh record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeProjectileOwnerPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeProjectileOwnerMessage.TYPE.write(buf, payload.message),
            buf -> new NativeProjectileOwnerPayload(NativeProjectileOwnerMessage.TYPE.read(buf))
    );

    @Override
    public Type<NativeProjectileOwnerPayload> type() {
        return TYPE;
    }
}
