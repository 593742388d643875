/*
 * Replacement of extended ViaBedrock's VehiclePrediction, written from the mod's calls: the client's predicted position
 * and velocity of the vehicle it controls after a frame, under the context it was predicted for, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record VehiclePrediction(long frame, VehiclePredictionContext context, Position3f position, Position3f velocity) {
    public static final Type<VehiclePrediction> TYPE = new Type<>(VehiclePrediction.class) {
        @Override
        public VehiclePrediction read(final ByteBuf buffer) {
            return new VehiclePrediction(
                    buffer.readLong(),
                    VehiclePredictionContext.TYPE.read(buffer),
                    ModelSupport.readPosition(buffer),
                    ModelSupport.readPosition(buffer)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePrediction value) {
            buffer.writeLong(value.frame());
            VehiclePredictionContext.TYPE.write(buffer, value.context());
            ModelSupport.writePosition(buffer, value.position());
            ModelSupport.writePosition(buffer, value.velocity());
        }
    };
}
