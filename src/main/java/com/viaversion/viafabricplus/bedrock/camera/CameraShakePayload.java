/*
 * Wraps one camera shake state as a custom packet payload. The state type's codec does all
 * encoding and decoding, and the record keeps no other fields.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CameraShakeState;

public record CameraShakePayload(CameraShakeState state) implements CustomPacketPayload {

    /**
     * This identifier selects which packets decode into this class, so a change here redirects
     * them.
     */
    public static final CustomPacketPayload.Type<CameraShakePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:camera_shake"));
    /**
     * Writes and reads the wrapped state only through CameraShakeState.TYPE, so the payload's
     * bytes equal that type's encoding.
     */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraShakePayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> CameraShakeState.TYPE.write(buffer, payload.state()),
            buffer -> new CameraShakePayload(CameraShakeState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<CameraShakePayload> type() {
        // Every instance shares this single type constant.
        return TYPE;
    }

}
