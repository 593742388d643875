/*
 * Custom packet payload that carries one NativeCookingActionResult on the
 * viabedrock:native_cooking_action_result_v5 channel, with NativeCookingActionResult.TYPE
 * serializing its body.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeCookingActionResult;

public record NativeCookingActionResultPayload(NativeCookingActionResult result) implements CustomPacketPayload {
    public static final Type<NativeCookingActionResultPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_cooking_action_result_v5"));
    /**
     * Reading and writing both go straight through NativeCookingActionResult.TYPE, so the payload
     * adds no fields of its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingActionResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingActionResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeCookingActionResultPayload(NativeCookingActionResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingActionResultPayload> type() {
        return TYPE;
    }
}
