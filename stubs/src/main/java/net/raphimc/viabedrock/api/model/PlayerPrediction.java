/*
 * Replacement of extended ViaBedrock's PlayerPrediction, written from the mod's calls: the local player's state after a
 * physics frame as the client predicted it (position, motion, posture, collisions, jump from the ground, input given
 * in water, item-use slowdown), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record PlayerPrediction(
        long frame,
        Position3f position,
        Position3f motion,
        PlayerPosture posture,
        boolean horizontalCollision,
        boolean verticalCollision,
        boolean groundJump,
        boolean inputInWater,
        float itemUseScale
) {
    public static final Type<PlayerPrediction> TYPE = new Type<>(PlayerPrediction.class) {
        @Override
        public PlayerPrediction read(final ByteBuf buffer) {
            return new PlayerPrediction(
                    buffer.readLong(),
                    ModelSupport.readPosition(buffer),
                    ModelSupport.readPosition(buffer),
                    new PlayerPosture(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readFloat()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerPrediction value) {
            buffer.writeLong(value.frame());
            ModelSupport.writePosition(buffer, value.position());
            ModelSupport.writePosition(buffer, value.motion());
            buffer.writeBoolean(value.posture().swimming());
            buffer.writeBoolean(value.posture().crawling());
            buffer.writeBoolean(value.posture().sneaking());
            buffer.writeBoolean(value.horizontalCollision());
            buffer.writeBoolean(value.verticalCollision());
            buffer.writeBoolean(value.groundJump());
            buffer.writeBoolean(value.inputInWater());
            buffer.writeFloat(value.itemUseScale());
        }
    };
}
