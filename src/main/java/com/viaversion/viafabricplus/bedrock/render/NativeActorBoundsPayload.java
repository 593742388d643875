/*
 * Wraps a native actor bounds message as a custom packet payload on the viabedrock:actor_bounds
 * channel, and hands all encoding and decoding to the message type's own codec.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeActorBoundsMessage;

public record NativeActorBoundsPayload(NativeActorBoundsMessage message) implements CustomPacketPayload {
	public static final Type<NativeActorBoundsPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_bounds"));
	/**
	 * Both directions delegate to NativeActorBoundsMessage.TYPE, so the wire format is defined
	 * there and the record writes nothing but the message.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorBoundsPayload> CODEC = CustomPacketPayload.codec(
		(payload, buffer) -> NativeActorBoundsMessage.TYPE.write(buffer, payload.message),
		buffer -> new NativeActorBoundsPayload(NativeActorBoundsMessage.TYPE.read(buffer))
	);

	@Override
	public Type<NativeActorBoundsPayload> type() {
		return TYPE;
	}
}
