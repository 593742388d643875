/*
 * Replacement of extended ViaBedrock's FlightMovementContext, written from the mod's calls: an actor's Bedrock vertical
 * fly speed (the ability Java lacks; 1 is the default), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record FlightMovementContext(int entityId, float verticalFlySpeed) {
    public static final Type<FlightMovementContext> TYPE = new Type<>(FlightMovementContext.class) {
        @Override
        public FlightMovementContext read(final ByteBuf buffer) {
            return new FlightMovementContext(buffer.readInt(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final FlightMovementContext value) {
            buffer.writeInt(value.entityId());
            buffer.writeFloat(value.verticalFlySpeed());
        }
    };
}
