/*
 * Wraps one NativeContainerAction as a custom payload. The codec hands both directions to
 * NativeContainerAction.TYPE, so the wire format is entirely that type's.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeContainerAction;

public record NativeContainerActionPayload(NativeContainerAction action) implements CustomPacketPayload {
    /**
     * Channel identifier; the payload registry and receivers look payloads up through this Type.
     */
    public static final Type<NativeContainerActionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_v2"));
    /**
     * Writer and reader must stay mirror images, since the action is the record's only field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeContainerActionPayload(NativeContainerAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerActionPayload> type() {
        return TYPE;
    }
}
