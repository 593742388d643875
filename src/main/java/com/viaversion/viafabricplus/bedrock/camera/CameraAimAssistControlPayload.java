/*
 * Wraps a single aim-assist control value as a custom packet payload. All serialization is left to
 * the model type's own codec, and the record keeps no other state.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraAimAssistActivation;

public record CameraAimAssistControlPayload(CameraAimAssistActivation.Control control) implements CustomPacketPayload {

    /**
     * The networking layer matches payloads to this class by this channel identifier, so editing
     * the string changes which packets decode here.
     */
    public static final CustomPacketPayload.Type<CameraAimAssistControlPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_aim_assist_control_v1"));
    /**
     * The write and read steps both delegate to Control.TYPE, so a round trip preserves the value
     * only if that type reads exactly the bytes it wrote.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraAimAssistControlPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraAimAssistActivation.Control.TYPE.write(buffer, payload.control()),
            buffer -> new CameraAimAssistControlPayload(CameraAimAssistActivation.Control.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraAimAssistControlPayload> type() {
        // Returns the shared constant, so every instance reports the same type.
        return TYPE;
    }

}
