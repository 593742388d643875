/*
 * Carries `PlayerInputPermissions` over a custom payload channel, with the permissions model's
 * `TYPE` doing all reading and writing of its fields.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.PlayerInputPermissions;

public record InputPermissionsPayload(PlayerInputPermissions permissions) implements CustomPacketPayload {
    /**
     * The channel name must match the sender's exactly. A mismatch leaves the payload unrecognised
     * rather than decoded wrongly.
     */
    public static final Type<InputPermissionsPayload> TYPE = new Type<>(Identifier.parse("viabedrock:input_permissions"));
    /**
     * Encoding and decoding go through the same `TYPE`, so the two stay symmetric as long as that
     * serializer does.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InputPermissionsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInputPermissions.TYPE.write(buffer, payload.permissions),
        buffer -> new InputPermissionsPayload(PlayerInputPermissions.TYPE.read(buffer))
    );

    @Override
    public Type<InputPermissionsPayload> type() {
        return TYPE;
    }
}
