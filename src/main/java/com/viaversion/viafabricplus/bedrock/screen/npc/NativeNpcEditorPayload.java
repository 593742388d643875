/*
 * Carries the same NativeNpcDialogueMessage type as the dialogue payload, but on the
 * viabedrock:native_npc_editor channel, and its codec again passes reading and writing to the
 * message's TYPE. BedrockNativeNpcs routes it into the same accept, so editor and dialogue
 * messages share one active scene.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeNpcDialogueMessage;

public record NativeNpcEditorPayload(NativeNpcDialogueMessage message) implements CustomPacketPayload {

    public static final Type<NativeNpcEditorPayload> TYPE = new Type<>(
            Identifier.parse("viabedrock:native_npc_editor")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNpcEditorPayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buffer) -> NativeNpcDialogueMessage.TYPE.write(buffer, payload.message),
                    buffer -> new NativeNpcEditorPayload(NativeNpcDialogueMessage.TYPE.read(buffer))
            );

    @Override
    public Type<NativeNpcEditorPayload> type() {
        return TYPE;
    }
}
