/*
 * Replacement of extended ViaBedrock's UnderwaterMovementAttribute, written from the mod's calls: an actor's Bedrock
 * underwater movement speed (the water acceleration), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record UnderwaterMovementAttribute(int entityId, float speed) {
    public static final Type<UnderwaterMovementAttribute> TYPE = new Type<>(UnderwaterMovementAttribute.class) {
        @Override
        public UnderwaterMovementAttribute read(final ByteBuf buffer) {
            return new UnderwaterMovementAttribute(buffer.readInt(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final UnderwaterMovementAttribute value) {
            buffer.writeInt(value.entityId());
            buffer.writeFloat(value.speed());
        }
    };
}
