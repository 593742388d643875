/*
 * Replacement of extended ViaBedrock's MovementEffect, written from the mod's calls: a movement boost of an actor that
 * is active for duration frames from its start frame, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record MovementEffect(int entityId, Kind kind, long tick, int duration) {
    public static final Type<MovementEffect> TYPE = new Type<>(MovementEffect.class) {
        @Override
        public MovementEffect read(final ByteBuf buffer) {
            return new MovementEffect(buffer.readInt(), ModelSupport.readEnum(buffer, Kind.values()), buffer.readLong(), buffer.readInt());
        }

        @Override
        public void write(final ByteBuf buffer, final MovementEffect value) {
            buffer.writeInt(value.entityId());
            ModelSupport.writeEnum(buffer, value.kind());
            buffer.writeLong(value.tick());
            buffer.writeInt(value.duration());
        }
    };

    public boolean activeAt(final long frame) {
        return frame >= tick && frame - tick < duration;
    }

    public enum Kind {
        GLIDE_BOOST,
        DOLPHIN_BOOST,
        GEYSER_BOOST
    }
}
