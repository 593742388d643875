/*
 * Part of the replacement of extended ViaBedrock written from the mod's calls: the shared buffer read/write helpers of
 * the model codecs (strings, ids, vectors, positions, enums, nullables, lists) and the two camera direction helpers.
 */
package net.raphimc.viabedrock.api.model;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.raphimc.viabedrock.protocol.model.Position2f;
import net.raphimc.viabedrock.protocol.model.Position3f;

final class ModelSupport {
    private ModelSupport() {
    }

    static void writeString(final ByteBuf buffer, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    static String readString(final ByteBuf buffer) {
        final byte[] bytes = new byte[size(buffer)];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeUuid(final ByteBuf buffer, final UUID value) {
        buffer.writeLong(value.getMostSignificantBits());
        buffer.writeLong(value.getLeastSignificantBits());
    }

    static UUID readUuid(final ByteBuf buffer) {
        return new UUID(buffer.readLong(), buffer.readLong());
    }

    static void writeVector(final ByteBuf buffer, final CameraPose.Vector value) {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
    }

    static CameraPose.Vector readVector(final ByteBuf buffer) {
        return new CameraPose.Vector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    static void writePosition(final ByteBuf buffer, final Position3f value) {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
    }

    static Position3f readPosition(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    static void writeRotation(final ByteBuf buffer, final Position2f value) {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
    }

    static Position2f readRotation(final ByteBuf buffer) {
        return new Position2f(buffer.readFloat(), buffer.readFloat());
    }

    static <E extends Enum<E>> void writeEnum(final ByteBuf buffer, final E value) {
        buffer.writeInt(value.ordinal());
    }

    static <E extends Enum<E>> E readEnum(final ByteBuf buffer, final E[] values) {
        return values[buffer.readInt()];
    }

    static <T> void writeNullable(final ByteBuf buffer, final T value, final BiConsumer<ByteBuf, T> writer) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            writer.accept(buffer, value);
        }
    }

    static <T> T readNullable(final ByteBuf buffer, final Function<ByteBuf, T> reader) {
        return buffer.readBoolean() ? reader.apply(buffer) : null;
    }

    static <T> void writeList(final ByteBuf buffer, final List<T> values, final BiConsumer<ByteBuf, T> writer) {
        buffer.writeInt(values.size());
        for (final T value : values) {
            writer.accept(buffer, value);
        }
    }

    static <T> List<T> readList(final ByteBuf buffer, final Function<ByteBuf, T> reader) {
        final int size = size(buffer);
        final List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(reader.apply(buffer));
        }
        return values;
    }

    private static int size(final ByteBuf buffer) {
        final int size = buffer.readInt();
        if (size < 0 || size > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid length " + size);
        }
        return size;
    }

    /// The unit look vector of Java pitch/yaw degrees.
    static CameraPose.Vector direction(final float pitch, final float yaw) {
        final double pitchRadians = Math.toRadians(pitch);
        final double yawRadians = Math.toRadians(yaw);
        return new CameraPose.Vector(
                (float) (-Math.sin(yawRadians) * Math.cos(pitchRadians)),
                (float) -Math.sin(pitchRadians),
                (float) (Math.cos(yawRadians) * Math.cos(pitchRadians))
        );
    }

    /// A pose at from looking at to, or null when both points are the same.
    static CameraPose facing(final CameraPose.Vector from, final CameraPose.Vector to, final float fov, final int renderingMode) {
        final double dx = to.x() - from.x();
        final double dy = to.y() - from.y();
        final double dz = to.z() - from.z();
        final double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal == 0.0 && dy == 0.0) {
            return null;
        }
        final float pitch = (float) Math.toDegrees(Math.atan2(-dy, horizontal));
        final float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return CameraPose.fromDegrees(from, pitch, yaw, fov, renderingMode);
    }
}
