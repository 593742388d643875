/*
 * Replacement of extended ViaBedrock's NativeSkinAssembler, written from the mod's calls: gathers the pieces of each
 * player's skin (a newer sequence number restarts a player's skin) and, once every piece of one is there, joins them
 * and reads the skin. The serialized layout (encode/decode): the skin's strings, images (width, height, RGBA bytes row
 * by row, or none), lists and flags in SkinData's component order.
 */
package net.raphimc.viabedrock.api.model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.SkinData;
import net.raphimc.viabedrock.protocol.types.primitive.ImageType;

public final class NativeSkinAssembler {
    /// Largest joined skin accepted, in bytes.
    private static final int MAX_SKIN_BYTES = 32 * 1024 * 1024;
    /// Largest image side accepted.
    private static final int MAX_IMAGE_SIDE = 4096;
    /// The key of the local player's pieces.
    private static final UUID LOCAL_PLAYER = new UUID(0L, 0L);

    private final Map<UUID, Pending> pending = new HashMap<>();

    /// Keeps the piece; the skin once this piece completes it, else null. IllegalArgumentException when the pieces
    /// do not fit together or the joined bytes are no skin (the player's pieces are dropped then).
    public SkinData accept(final NativeSkinFragment fragment) {
        final UUID key = fragment.localPlayer() ? LOCAL_PLAYER : fragment.player();
        Pending current = pending.get(key);
        if (current == null || fragment.sequence() > current.sequence) {
            current = new Pending(fragment.sequence(), fragment.count());
            pending.put(key, current);
        } else if (fragment.sequence() < current.sequence) {
            return null;
        }
        if (fragment.count() != current.parts.length) {
            pending.remove(key);
            throw new IllegalArgumentException("Skin fragment count changed within one skin");
        }
        if (current.parts[fragment.index()] == null) {
            current.size += fragment.data().length;
            current.received++;
        } else {
            current.size += fragment.data().length - current.parts[fragment.index()].length;
        }
        current.parts[fragment.index()] = fragment.data();
        if (current.size > MAX_SKIN_BYTES) {
            pending.remove(key);
            throw new IllegalArgumentException("Skin exceeds " + MAX_SKIN_BYTES + " bytes");
        }
        if (current.received < current.parts.length) {
            return null;
        }
        pending.remove(key);
        final ByteArrayOutputStream joined = new ByteArrayOutputStream(current.size);
        for (final byte[] part : current.parts) {
            joined.writeBytes(part);
        }
        return decode(joined.toByteArray());
    }

    public void clear() {
        pending.clear();
    }

    static byte[] encode(final SkinData skin) {
        final ByteBuf buffer = Unpooled.buffer();
        try {
            writeText(buffer, skin.skinId());
            writeText(buffer, skin.playFabId());
            writeText(buffer, skin.skinResourcePatch());
            writeImage(buffer, skin.skinData());
            ModelSupport.writeList(buffer, skin.animations(), (target, animation) -> {
                writeImage(target, animation.image());
                target.writeInt(animation.type());
                target.writeFloat(animation.frames());
                target.writeInt(animation.expression());
            });
            writeImage(buffer, skin.capeData());
            writeText(buffer, skin.geometryData());
            writeText(buffer, skin.geometryDataEngineVersion());
            writeText(buffer, skin.animationData());
            writeText(buffer, skin.capeId());
            writeText(buffer, skin.fullSkinId());
            writeText(buffer, skin.armSize());
            writeText(buffer, skin.skinColor());
            ModelSupport.writeList(buffer, skin.personaPieces(), (target, piece) -> {
                writeText(target, piece.id());
                writeText(target, piece.type());
                writeText(target, piece.packId());
                target.writeBoolean(piece.defaultPiece());
                writeText(target, piece.productId());
            });
            ModelSupport.writeList(buffer, skin.pieceTints(), (target, tint) -> {
                writeText(target, tint.type());
                ModelSupport.writeList(target, tint.colors(), NativeSkinAssembler::writeText);
            });
            buffer.writeBoolean(skin.premium());
            buffer.writeBoolean(skin.persona());
            buffer.writeBoolean(skin.capeOnClassic());
            buffer.writeBoolean(skin.primaryUser());
            buffer.writeBoolean(skin.overridingPlayerAppearance());
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    static SkinData decode(final byte[] bytes) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(bytes);
        try {
            final SkinData skin = new SkinData(
                    readText(buffer),
                    readText(buffer),
                    readText(buffer),
                    readImage(buffer),
                    ModelSupport.readList(buffer, source -> new SkinData.AnimationData(
                            readImage(source), source.readInt(), source.readFloat(), source.readInt())),
                    readImage(buffer),
                    readText(buffer),
                    readText(buffer),
                    readText(buffer),
                    readText(buffer),
                    readText(buffer),
                    readText(buffer),
                    readText(buffer),
                    ModelSupport.readList(buffer, source -> new SkinData.PersonaPieceData(
                            readText(source), readText(source), readText(source), source.readBoolean(), readText(source))),
                    ModelSupport.readList(buffer, source -> new SkinData.PersonaPieceTintData(
                            readText(source), ModelSupport.readList(source, NativeSkinAssembler::readText))),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing bytes after the skin");
            }
            return skin;
        } catch (final IndexOutOfBoundsException truncated) {
            throw new IllegalArgumentException("Truncated skin", truncated);
        } finally {
            buffer.release();
        }
    }

    private static void writeText(final ByteBuf buffer, final String text) {
        ModelSupport.writeNullable(buffer, text, ModelSupport::writeString);
    }

    private static String readText(final ByteBuf buffer) {
        return ModelSupport.readNullable(buffer, ModelSupport::readString);
    }

    private static void writeImage(final ByteBuf buffer, final BufferedImage image) {
        ModelSupport.writeNullable(buffer, image, (target, value) -> {
            target.writeInt(value.getWidth());
            target.writeInt(value.getHeight());
            target.writeBytes(ImageType.getImageData(value));
        });
    }

    private static BufferedImage readImage(final ByteBuf buffer) {
        return ModelSupport.readNullable(buffer, source -> {
            final int width = source.readInt();
            final int height = source.readInt();
            if (width <= 0 || height <= 0 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE
                    || (long) width * height * 4L > source.readableBytes()) {
                throw new IllegalArgumentException("Invalid skin image " + width + "x" + height);
            }
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    final int red = source.readUnsignedByte();
                    final int green = source.readUnsignedByte();
                    final int blue = source.readUnsignedByte();
                    final int alpha = source.readUnsignedByte();
                    image.setRGB(x, y, alpha << 24 | red << 16 | green << 8 | blue);
                }
            }
            return image;
        });
    }

    /// The pieces of one skin so far.
    private static final class Pending {
        private final int sequence;
        private final byte[][] parts;
        private int received;
        private int size;

        private Pending(final int sequence, final int count) {
            this.sequence = sequence;
            this.parts = new byte[count][];
        }
    }
}
