/*
 * Replacement of extended ViaBedrock's BedrockTypes, written from the mod's calls: the Bedrock wire codecs the mod
 * writes and reads: the unsigned VarLong, a string, a UUID array (unsigned VarInt count, each UUID as two
 * little-endian longs, most significant first) and the emote packet body (runtime id, emote id as a string, length in
 * ticks, XUID, platform id, flags byte; strings as unsigned VarInt byte length and UTF-8), a UUID (two little-endian
 * longs, most significant first) and a serialized skin (below, at SKIN).
 */
package net.raphimc.viabedrock.protocol.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.EmoteData;
import net.raphimc.viabedrock.protocol.model.SkinData;
import net.raphimc.viabedrock.protocol.types.primitive.ImageType;

/**
 * Wire codecs for Bedrock data, built from shared static helpers that keep no state: VarLongs as
 * seven-bit groups, lowest first; strings as a length prefix and UTF-8 bytes; little-endian int
 * counts; and images as RGBA bytes turned into ARGB pixels. Reads reject bad input with
 * IllegalArgumentException: a VarLong of more than ten bytes, a count outside 0 to 4096, a string
 * longer than its cap or than the bytes left, or an image with a side over 16384 or whose byte
 * length is not width × height × 4. An image 0 wide or 0 high reads as null, which is how
 * writeImage writes a missing cape.
 */
public final class BedrockTypes {
    private static final int MAX_VAR_LONG_BYTES = 10;
    private static final int MAX_STRING_BYTES = 32767 * 4;
    private static final int MAX_ARRAY = 4096;
    private static final int MAX_SKIN_STRING_BYTES = 16 * 1024 * 1024;
    private static final int MAX_IMAGE_SIDE = 16384;

    public static final Type<Long> UNSIGNED_VAR_LONG = new Type<>(Long.class) {
        @Override
        public Long read(final ByteBuf buffer) {
            return readVarLong(buffer);
        }

        @Override
        public void write(final ByteBuf buffer, final Long value) {
            writeVarLong(buffer, value);
        }
    };

    public static final Type<String> STRING = new Type<>(String.class) {
        @Override
        public String read(final ByteBuf buffer) {
            return readString(buffer);
        }

        @Override
        public void write(final ByteBuf buffer, final String value) {
            writeString(buffer, value);
        }
    };

    public static final Type<UUID> UUID = new Type<>(UUID.class) {
        @Override
        public UUID read(final ByteBuf buffer) {
            return new UUID(buffer.readLongLE(), buffer.readLongLE());
        }

        @Override
        public void write(final ByteBuf buffer, final UUID value) {
            buffer.writeLongLE(value.getMostSignificantBits());
            buffer.writeLongLE(value.getLeastSignificantBits());
        }
    };

    public static final Type<UUID[]> UUID_ARRAY = new Type<>(UUID[].class) {
        @Override
        public UUID[] read(final ByteBuf buffer) {
            final long count = readVarLong(buffer);
            if (count < 0 || count > MAX_ARRAY) {
                throw new IllegalArgumentException("Invalid UUID array length " + count);
            }
            final UUID[] values = new UUID[(int) count];
            for (int i = 0; i < values.length; i++) {
                values[i] = new UUID(buffer.readLongLE(), buffer.readLongLE());
            }
            return values;
        }

        @Override
        public void write(final ByteBuf buffer, final UUID[] value) {
            writeVarLong(buffer, value.length);
            for (final UUID uuid : value) {
                buffer.writeLongLE(uuid.getMostSignificantBits());
                buffer.writeLongLE(uuid.getLeastSignificantBits());
            }
        }
    };

    public static final Type<EmoteData> EMOTE = new Type<>(EmoteData.class) {
        @Override
        public EmoteData read(final ByteBuf buffer) {
            final long runtimeId = readVarLong(buffer);
            final UUID emoteId = java.util.UUID.fromString(readString(buffer));
            final long ticks = readVarLong(buffer);
            return new EmoteData(runtimeId, emoteId, ticks, readString(buffer), readString(buffer), buffer.readUnsignedByte());
        }

        @Override
        public void write(final ByteBuf buffer, final EmoteData value) {
            writeVarLong(buffer, value.runtimeEntityId());
            writeString(buffer, value.emoteId().toString());
            writeVarLong(buffer, value.emoteLengthTicks());
            writeString(buffer, value.xuid());
            writeString(buffer, value.platformId());
            buffer.writeByte(value.flags());
        }
    };

    /// A skin: skin id, PlayFab id, resource patch, skin image, animations (little-endian int count; each image,
    /// little-endian int type, little-endian float frames, little-endian int expression), cape image, geometry, its
    /// engine version, animation data, cape id, full skin id, arm size, skin colour, persona pieces (little-endian int
    /// count; each id, type, pack id, default flag, product id), piece tints (little-endian int count; each type and a
    /// little-endian int count of colours), then the premium, persona, cape-on-classic, primary-user and
    /// overriding-appearance flags. An image is its little-endian int width and height, then its RGBA bytes with an
    /// unsigned VarInt length; no image (a missing cape) is written 0 by 0 with no bytes.
    public static final Type<SkinData> SKIN = new Type<>(SkinData.class) {
        @Override
        public SkinData read(final ByteBuf buffer) {
            final String skinId = readString(buffer);
            final String playFabId = readString(buffer);
            final String resourcePatch = readString(buffer, MAX_SKIN_STRING_BYTES);
            final BufferedImage skin = readImage(buffer);
            final int animationCount = readCount(buffer);
            final List<SkinData.AnimationData> animations = new ArrayList<>(animationCount);
            for (int i = 0; i < animationCount; i++) {
                final BufferedImage image = readImage(buffer);
                final int type = buffer.readIntLE();
                final float frames = buffer.readFloatLE();
                animations.add(new SkinData.AnimationData(image, type, frames, buffer.readIntLE()));
            }
            final BufferedImage cape = readImage(buffer);
            final String geometry = readString(buffer, MAX_SKIN_STRING_BYTES);
            final String engineVersion = readString(buffer);
            final String animationData = readString(buffer, MAX_SKIN_STRING_BYTES);
            final String capeId = readString(buffer);
            final String fullSkinId = readString(buffer);
            final String armSize = readString(buffer);
            final String skinColor = readString(buffer);
            final int pieceCount = readCount(buffer);
            final List<SkinData.PersonaPieceData> pieces = new ArrayList<>(pieceCount);
            for (int i = 0; i < pieceCount; i++) {
                final String id = readString(buffer);
                final String type = readString(buffer);
                final String packId = readString(buffer);
                final boolean defaultPiece = buffer.readBoolean();
                pieces.add(new SkinData.PersonaPieceData(id, type, packId, defaultPiece, readString(buffer)));
            }
            final int tintCount = readCount(buffer);
            final List<SkinData.PersonaPieceTintData> tints = new ArrayList<>(tintCount);
            for (int i = 0; i < tintCount; i++) {
                final String type = readString(buffer);
                final int colorCount = readCount(buffer);
                final List<String> colors = new ArrayList<>(colorCount);
                for (int j = 0; j < colorCount; j++) {
                    colors.add(readString(buffer));
                }
                tints.add(new SkinData.PersonaPieceTintData(type, colors));
            }
            return new SkinData(skinId, playFabId, resourcePatch, skin, animations, cape, geometry, engineVersion,
                    animationData, capeId, fullSkinId, armSize, skinColor, pieces, tints, buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final SkinData value) {
            writeString(buffer, value.skinId());
            writeString(buffer, value.playFabId());
            writeString(buffer, value.skinResourcePatch());
            writeImage(buffer, value.skinData());
            buffer.writeIntLE(value.animations().size());
            for (final SkinData.AnimationData animation : value.animations()) {
                writeImage(buffer, animation.image());
                buffer.writeIntLE(animation.type());
                buffer.writeFloatLE(animation.frames());
                buffer.writeIntLE(animation.expression());
            }
            writeImage(buffer, value.capeData());
            writeString(buffer, value.geometryData());
            writeString(buffer, value.geometryDataEngineVersion());
            writeString(buffer, value.animationData());
            writeString(buffer, value.capeId());
            writeString(buffer, value.fullSkinId());
            writeString(buffer, value.armSize());
            writeString(buffer, value.skinColor());
            buffer.writeIntLE(value.personaPieces().size());
            for (final SkinData.PersonaPieceData piece : value.personaPieces()) {
                writeString(buffer, piece.id());
                writeString(buffer, piece.type());
                writeString(buffer, piece.packId());
                buffer.writeBoolean(piece.defaultPiece());
                writeString(buffer, piece.productId());
            }
            buffer.writeIntLE(value.pieceTints().size());
            for (final SkinData.PersonaPieceTintData tint : value.pieceTints()) {
                writeString(buffer, tint.type());
                buffer.writeIntLE(tint.colors().size());
                for (final String color : tint.colors()) {
                    writeString(buffer, color);
                }
            }
            buffer.writeBoolean(value.premium());
            buffer.writeBoolean(value.persona());
            buffer.writeBoolean(value.capeOnClassic());
            buffer.writeBoolean(value.primaryUser());
            buffer.writeBoolean(value.overridingPlayerAppearance());
        }
    };

    private BedrockTypes() {
    }

    private static int readCount(final ByteBuf buffer) {
        final int count = buffer.readIntLE();
        if (count < 0 || count > MAX_ARRAY) {
            throw new IllegalArgumentException("Invalid array length " + count);
        }
        return count;
    }

    private static BufferedImage readImage(final ByteBuf buffer) {
        final int width = buffer.readIntLE();
        final int height = buffer.readIntLE();
        final long length = readVarLong(buffer);
        if (width < 0 || height < 0 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE
                || length != (long) width * height * 4 || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid image " + width + "x" + height + " with " + length + " bytes");
        }
        if (width == 0 || height == 0) {
            return null;
        }
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int r = buffer.readUnsignedByte();
                final int g = buffer.readUnsignedByte();
                final int b = buffer.readUnsignedByte();
                final int a = buffer.readUnsignedByte();
                image.setRGB(x, y, a << 24 | r << 16 | g << 8 | b);
            }
        }
        return image;
    }

    private static void writeImage(final ByteBuf buffer, final BufferedImage image) {
        if (image == null) {
            buffer.writeIntLE(0);
            buffer.writeIntLE(0);
            writeVarLong(buffer, 0);
            return;
        }
        final byte[] data = ImageType.getImageData(image);
        buffer.writeIntLE(image.getWidth());
        buffer.writeIntLE(image.getHeight());
        writeVarLong(buffer, data.length);
        buffer.writeBytes(data);
    }

    private static long readVarLong(final ByteBuf buffer) {
        long value = 0;
        for (int i = 0; i < MAX_VAR_LONG_BYTES; i++) {
            final byte current = buffer.readByte();
            value |= (long) (current & 0x7F) << (7 * i);
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarLong too big");
    }

    private static void writeVarLong(final ByteBuf buffer, final long value) {
        long remaining = value;
        while ((remaining & ~0x7FL) != 0) {
            buffer.writeByte((int) (remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        buffer.writeByte((int) remaining);
    }

    private static String readString(final ByteBuf buffer) {
        return readString(buffer, MAX_STRING_BYTES);
    }

    private static String readString(final ByteBuf buffer, final int maxBytes) {
        final long length = readVarLong(buffer);
        if (length < 0 || length > maxBytes || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid string length " + length);
        }
        final byte[] bytes = new byte[(int) length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(final ByteBuf buffer, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarLong(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
