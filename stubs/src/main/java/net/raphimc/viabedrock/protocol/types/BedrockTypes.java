/*
 * Replacement of extended ViaBedrock's BedrockTypes, written from the mod's calls: the Bedrock wire codecs the mod
 * writes and reads: the unsigned VarLong, a string, a UUID array (unsigned VarInt count, each UUID as two
 * little-endian longs, most significant first) and the emote packet body (runtime id, emote id as a string, length in
 * ticks, XUID, platform id, flags byte; strings as unsigned VarInt byte length and UTF-8).
 */
package net.raphimc.viabedrock.protocol.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.EmoteData;

public final class BedrockTypes {
    private static final int MAX_VAR_LONG_BYTES = 10;
    private static final int MAX_STRING_BYTES = 32767 * 4;
    private static final int MAX_ARRAY = 4096;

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
            final UUID emoteId = UUID.fromString(readString(buffer));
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

    private BedrockTypes() {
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
        final long length = readVarLong(buffer);
        if (length < 0 || length > MAX_STRING_BYTES || length > buffer.readableBytes()) {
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
