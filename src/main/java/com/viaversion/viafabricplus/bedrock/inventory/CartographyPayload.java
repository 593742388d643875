/*
 * Wraps a cartography state as a custom packet payload under a fixed identifier, with a codec that
 * hands both writing and reading to the state's own type.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CartographyState;

public record CartographyPayload(CartographyState state) implements CustomPacketPayload {
    public static final Type<CartographyPayload> TYPE = new Type<>(Identifier.parse("viabedrock:cartography"));
    /**
     * The payload adds nothing of its own to the wire, so its encoding is exactly
     * CartographyState.TYPE's encoding of the state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CartographyState.TYPE.write(buffer, payload.state),
        buffer -> new CartographyPayload(CartographyState.TYPE.read(buffer))
    );

    @Override
    public Type<CartographyPayload> type() {
        return TYPE;
    }
}
