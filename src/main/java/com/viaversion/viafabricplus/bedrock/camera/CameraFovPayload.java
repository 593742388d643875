/*
 * Wraps a camera field-of-view state as a custom packet payload on a fixed channel. Reading and
 * writing are delegated to the state's own codec.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraFovState;

public record CameraFovPayload(CameraFovState state) implements CustomPacketPayload {

    /**
     * Packets are matched to this class by this identifier, so editing the string changes which
     * packets land here.
     */
    public static final CustomPacketPayload.Type<CameraFovPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_fov"));
    /**
     * The encoder writes only the wrapped state and the decoder builds a new record from
     * CameraFovState.TYPE's read, with no extra framing.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraFovPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraFovState.TYPE.write(buffer, payload.state()),
            buffer -> new CameraFovPayload(CameraFovState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraFovPayload> type() {
        // Every instance shares this one type constant.
        return TYPE;
    }

}
