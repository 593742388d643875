/*
 * Replacement of extended ViaBedrock's VehiclePredictionContext, written from the mod's calls: which vehicle the client
 * may predict (null: none) under an epoch that grows with each change, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

public record VehiclePredictionContext(long epoch, Identity vehicle) {
    public static final Type<VehiclePredictionContext> TYPE = new Type<>(VehiclePredictionContext.class) {
        @Override
        public VehiclePredictionContext read(final ByteBuf buffer) {
            return new VehiclePredictionContext(buffer.readLong(), ModelSupport.readNullable(buffer, b -> new Identity(
                    b.readInt(), ModelSupport.readUuid(b), ModelSupport.readUuid(b), b.readLong(), b.readLong()
            )));
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePredictionContext value) {
            buffer.writeLong(value.epoch());
            ModelSupport.writeNullable(buffer, value.vehicle(), (b, identity) -> {
                b.writeInt(identity.javaId());
                ModelSupport.writeUuid(b, identity.javaUuid());
                ModelSupport.writeUuid(b, identity.lifetime());
                b.writeLong(identity.runtimeId());
                b.writeLong(identity.uniqueId());
            });
        }
    };

    /// The vehicle: its Java entity id and uuid, its Bedrock lifetime, runtime id and unique id.
    public record Identity(int javaId, UUID javaUuid, UUID lifetime, long runtimeId, long uniqueId) {
    }
}
