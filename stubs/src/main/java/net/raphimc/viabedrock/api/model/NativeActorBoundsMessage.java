/*
 * Replacement of extended ViaBedrock's NativeActorBoundsMessage, written from the mod's calls: an actor's unscaled
 * width and height (null: not sent) for one lifetime, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

public record NativeActorBoundsMessage(UUID uuid, UUID lifetime, Float width, Float height) {
    /// Largest scaled dimension accepted.
    private static final float MAX_DIMENSION = 1.0E9F;

    public static final Type<NativeActorBoundsMessage> TYPE = new Type<>(NativeActorBoundsMessage.class) {
        @Override
        public NativeActorBoundsMessage read(final ByteBuf buffer) {
            return new NativeActorBoundsMessage(ModelSupport.readUuid(buffer), ModelSupport.readUuid(buffer),
                    ModelSupport.readNullable(buffer, ByteBuf::readFloat), ModelSupport.readNullable(buffer, ByteBuf::readFloat));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorBoundsMessage value) {
            ModelSupport.writeUuid(buffer, value.uuid());
            ModelSupport.writeUuid(buffer, value.lifetime());
            ModelSupport.writeNullable(buffer, value.width(), ByteBuf::writeFloat);
            ModelSupport.writeNullable(buffer, value.height(), ByteBuf::writeFloat);
        }
    };

    /// The dimension times the actor's scale; IllegalArgumentException when either or the result is unusable.
    public static float scaledDimension(final float dimension, final float scale) {
        final float scaled = dimension * scale;
        if (!Float.isFinite(dimension) || !Float.isFinite(scale) || dimension < 0.0F || scale < 0.0F
                || !Float.isFinite(scaled) || scaled >= MAX_DIMENSION) {
            throw new IllegalArgumentException("Unusable actor dimension " + dimension + " at scale " + scale);
        }
        return scaled;
    }
}
