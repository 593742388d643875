/*
 * Sends an `UnderwaterMovementAttribute` as a custom payload. The codec defers the byte layout to
 * the attribute model's `TYPE` serializer.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.UnderwaterMovementAttribute;

public record UnderwaterMovementPayload(UnderwaterMovementAttribute attribute) implements CustomPacketPayload {
    /**
     * This identifier is the channel name, so renaming it breaks matching with the peer.
     */
    public static final Type<UnderwaterMovementPayload> TYPE = new Type<>(Identifier.parse("viabedrock:underwater_movement"));
    /**
     * Writing and reading both go through `UnderwaterMovementAttribute.TYPE`, which keeps the two
     * directions in step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnderwaterMovementPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> UnderwaterMovementAttribute.TYPE.write(buffer, payload.attribute),
        buffer -> new UnderwaterMovementPayload(UnderwaterMovementAttribute.TYPE.read(buffer))
    );

    @Override
    public Type<UnderwaterMovementPayload> type() {
        return TYPE;
    }
}
