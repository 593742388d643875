/*
 * Carries a single camera position state as a custom packet payload. The whole wire format comes
 * from the state type's codec under one fixed channel identifier.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraPositionState;

public record CameraPositionPayload(CameraPositionState state) implements CustomPacketPayload {

    /**
     * The networking layer routes packets to this record by this identifier, so renaming it breaks
     * the match.
     */
    public static final CustomPacketPayload.Type<CameraPositionPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_position"));
    /**
     * Serializes only the wrapped state through CameraPositionState.TYPE. Decoding reads that type
     * back and wraps it in a new record.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraPositionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraPositionState.TYPE.write(buffer, payload.state()),
            buffer -> new CameraPositionPayload(CameraPositionState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraPositionPayload> type() {
        // Every payload of this class reports this same shared constant.
        return TYPE;
    }

}
