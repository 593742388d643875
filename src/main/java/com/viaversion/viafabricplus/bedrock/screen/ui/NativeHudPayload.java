package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A native HUD overlay: the scene JSON to show in one HUD slot until replaced, or an empty scene to clear the slot.
 */
public record NativeHudPayload(Kind kind, String scene) implements CustomPacketPayload {
    /**
     * 1 << 20 = 1,048,576 bytes of UTF-8. The limit is checked both when writing and when reading.
     */
    static final int MAX_SCENE_BYTES = 1 << 20;

    public static final Type<NativeHudPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeHudPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> {
                // The limit is measured in UTF-8 bytes, not characters, so multibyte text reaches
                // it sooner.
                final byte[] scene = payload.scene.getBytes(StandardCharsets.UTF_8);
                if (scene.length > MAX_SCENE_BYTES) throw new IllegalArgumentException("Native HUD scene exceeds size limits");
                // The kind is sent as its ordinal. Reordering or inserting Kind constants changes
                // the wire format.
                buffer.writeVarInt(payload.kind.ordinal());
                buffer.writeVarInt(scene.length);
                buffer.writeBytes(scene);
            },
            buffer -> {
                final int kind = buffer.readVarInt();
                if (kind < 0 || kind >= Kind.values().length) throw new IllegalArgumentException("Unknown native HUD kind " + kind);
                final int length = buffer.readVarInt();
                // The length is checked against the readable bytes before allocating, so a short
                // buffer cannot make the reader allocate up to the limit.
                if (length < 0 || length > MAX_SCENE_BYTES || length > buffer.readableBytes()) {
                    throw new IllegalArgumentException("Native HUD scene exceeds size limits");
                }
                final byte[] scene = new byte[length];
                buffer.readBytes(scene);
                // Malformed UTF-8 is replaced by this constructor, not rejected.
                return new NativeHudPayload(Kind.values()[kind], new String(scene, StandardCharsets.UTF_8));
            }
    );

    @Override
    public Type<NativeHudPayload> type() {
        return TYPE;
    }

    /** The HUD slot an overlay occupies: drawn over the whole HUD, or in place of the title or the action bar. */
    public enum Kind {
        ROOT, TITLE, ACTIONBAR
    }
}
