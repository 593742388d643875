/*
 * Carries a single camera spline state as a custom packet payload under a fixed channel. The
 * spline state's own codec performs the serialization.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraSplineState;

public record CameraSplinePayload(CameraSplineState state) implements CustomPacketPayload {

    /**
     * Incoming packets are paired with this class by this identifier, so changing it changes which
     * bytes decode here.
     */
    public static final CustomPacketPayload.Type<CameraSplinePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_spline_v2"));
    /**
     * The encoder writes the wrapped state and the decoder reconstructs it through
     * CameraSplineState.TYPE, adding no framing of its own.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraSplinePayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraSplineState.TYPE.write(buffer, payload.state()),
            buffer -> new CameraSplinePayload(CameraSplineState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraSplinePayload> type() {
        // This shared constant is returned for every instance.
        return TYPE;
    }

}
