/*
 * Custom payload that carries one `PlayerCorrection`. `BedrockPlayerCorrections` registers it as
 * clientbound and hands the decoded correction to its tracker.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.PlayerCorrection;

public record PlayerCorrectionPayload(PlayerCorrection correction) implements CustomPacketPayload {
    /**
     * The receiver in `BedrockPlayerCorrections` is keyed by this type, so changing the identifier
     * changes which channel it listens on.
     */
    public static final Type<PlayerCorrectionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:player_correction_v2"));
    /**
     * Both directions delegate to `PlayerCorrection.TYPE`, keeping the record free of its own wire
     * format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCorrectionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerCorrection.TYPE.write(buffer, payload.correction),
        buffer -> new PlayerCorrectionPayload(PlayerCorrection.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerCorrectionPayload> type() {
        return TYPE;
    }
}
