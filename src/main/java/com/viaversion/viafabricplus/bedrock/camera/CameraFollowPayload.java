/*
 * Carries one camera follow state as a custom packet payload. The payload is keyed by a fixed
 * channel, and the state type's codec performs the whole serialization.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraFollowState;

public record CameraFollowPayload(CameraFollowState state) implements CustomPacketPayload {

    /**
     * This identifier decides which incoming packets decode into this record, so changing it
     * changes that routing.
     */
    public static final CustomPacketPayload.Type<CameraFollowPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_follow_v2"));
    /**
     * Round-trips the wrapped state through CameraFollowState.TYPE alone. The record contributes
     * no bytes of its own, so the wire format is exactly that type's format.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraFollowPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraFollowState.TYPE.write(buffer, payload.state()),
            buffer -> new CameraFollowPayload(CameraFollowState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraFollowPayload> type() {
        // All instances return this shared constant.
        return TYPE;
    }

}
