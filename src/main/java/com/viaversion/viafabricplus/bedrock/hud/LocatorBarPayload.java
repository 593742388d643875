/*
 * Custom payload carrying a whole locator bar snapshot on the viabedrock:locator_bar_v1 channel,
 * encoded and decoded by LocatorBarSnapshot.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.LocatorBarSnapshot;

public record LocatorBarPayload(LocatorBarSnapshot snapshot) implements CustomPacketPayload {
    public static final Type<LocatorBarPayload> TYPE = new Type<>(Identifier.parse("viabedrock:locator_bar_v1"));
    /**
     * Both directions use the same type with no extra framing, so the payload is exactly one
     * snapshot encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LocatorBarPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> LocatorBarSnapshot.TYPE.write(buffer, payload.snapshot),
            buffer -> new LocatorBarPayload(LocatorBarSnapshot.TYPE.read(buffer))
    );

    @Override
    public Type<LocatorBarPayload> type() {
        return TYPE;
    }
}
