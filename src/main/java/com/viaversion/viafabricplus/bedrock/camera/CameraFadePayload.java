/*
 * Carries a single camera fade state as a custom packet payload. Encoding and decoding are handed
 * entirely to the state type's codec.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraFadeState;

public record CameraFadePayload(CameraFadeState state) implements CustomPacketPayload {

    /**
     * The payload is registered and dispatched under this channel identifier, so a different
     * string would route these packets elsewhere.
     */
    public static final CustomPacketPayload.Type<CameraFadePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_fade"));
    /**
     * Writes the wrapped state through CameraFadeState.TYPE and reads it back through the same
     * type, so the record adds no bytes of its own.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraFadePayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraFadeState.TYPE.write(buffer, payload.state()),
            buffer -> new CameraFadePayload(CameraFadeState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraFadePayload> type() {
        // Every instance shares this one type constant.
        return TYPE;
    }

}
