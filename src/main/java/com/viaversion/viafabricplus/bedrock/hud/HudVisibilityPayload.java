/*
 * Custom payload carrying a HUD visibility snapshot on the viabedrock:hud_visibility channel,
 * encoded and decoded by the state's own TYPE.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.HudVisibilityState;

public record HudVisibilityPayload(HudVisibilityState state) implements CustomPacketPayload {
    public static final Type<HudVisibilityPayload> TYPE = new Type<>(
            Identifier.parse("viabedrock:hud_visibility")
    );
    /**
     * Both directions delegate to HudVisibilityState.TYPE, so the payload bytes are exactly that
     * type's encoding with no extra framing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HudVisibilityPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> HudVisibilityState.TYPE.write(buffer, payload.state),
            buffer -> new HudVisibilityPayload(HudVisibilityState.TYPE.read(buffer))
    );

    @Override
    public Type<HudVisibilityPayload> type() {
        return TYPE;
    }
}
