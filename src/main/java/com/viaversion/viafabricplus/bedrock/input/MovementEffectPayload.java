/*
 * Turns a `MovementEffect` into a custom packet payload. The codec does no work itself and relies
 * on `MovementEffect.TYPE` for the wire format.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.MovementEffect;

public record MovementEffectPayload(MovementEffect effect) implements CustomPacketPayload {
    /**
     * The channel identifier ties incoming bytes to this record, so it must match the one the
     * other side sends.
     */
    public static final Type<MovementEffectPayload> TYPE = new Type<>(Identifier.parse("viabedrock:movement_effect_v3"));
    /**
     * Writer and reader must agree field for field, since both operate on the same shared buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MovementEffectPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> MovementEffect.TYPE.write(buffer, payload.effect),
        buffer -> new MovementEffectPayload(MovementEffect.TYPE.read(buffer))
    );

    @Override
    public Type<MovementEffectPayload> type() {
        return TYPE;
    }
}
