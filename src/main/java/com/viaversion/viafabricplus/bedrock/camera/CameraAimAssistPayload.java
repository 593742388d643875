/*
 * Carries one aim-assist message as a custom packet payload under a fixed channel identifier. Its
 * bytes on the wire are exactly what the message type's codec produces.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraAimAssistMessage;

public record CameraAimAssistPayload(CameraAimAssistMessage message) implements CustomPacketPayload {

    /**
     * This identifier is how incoming packets are routed to this record, so renaming it breaks
     * decoding.
     */
    public static final CustomPacketPayload.Type<CameraAimAssistPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_aim_assist_v2"));
    /**
     * The encoder writes the wrapped message and the decoder rebuilds the record from whatever
     * CameraAimAssistMessage.TYPE reads back.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraAimAssistPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraAimAssistMessage.TYPE.write(buffer, payload.message()),
            buffer -> new CameraAimAssistPayload(CameraAimAssistMessage.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraAimAssistPayload> type() {
        // The same constant is returned for all instances.
        return TYPE;
    }

}
