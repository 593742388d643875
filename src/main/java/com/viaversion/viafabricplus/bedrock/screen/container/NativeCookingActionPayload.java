/*
 * Custom packet payload that carries one NativeCookingAction on the
 * viabedrock:native_cooking_action_v5 channel, with NativeCookingAction.TYPE serializing its body.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeCookingAction;

public record NativeCookingActionPayload(NativeCookingAction action) implements CustomPacketPayload {
    public static final Type<NativeCookingActionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_cooking_action_v5"));
    /**
     * The encoder writes only the action, and the decoder builds a new payload around whatever
     * NativeCookingAction.TYPE reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeCookingActionPayload(NativeCookingAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingActionPayload> type() {
        return TYPE;
    }
}
