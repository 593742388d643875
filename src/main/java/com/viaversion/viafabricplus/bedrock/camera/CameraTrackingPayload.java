/*
 * Wraps one camera tracking state as a custom packet payload. The payload is identified by a fixed
 * channel, and the tracking state's codec handles all encoding.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraTrackingState;

public record CameraTrackingPayload(CameraTrackingState state) implements CustomPacketPayload {

    /**
     * The networking layer uses this identifier to pick this record for incoming packets, so
     * editing it reroutes them.
     */
    public static final CustomPacketPayload.Type<CameraTrackingPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_tracking_v2"));
    /**
     * Round-trips only the wrapped state through CameraTrackingState.TYPE, so the bytes on the
     * wire match that type's encoding exactly.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraTrackingPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraTrackingState.TYPE.write(buffer, payload.state()),
            buffer -> new CameraTrackingPayload(CameraTrackingState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraTrackingPayload> type() {
        // Every instance shares this single type constant.
        return TYPE;
    }

}
