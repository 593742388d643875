/*
 * Replacement of extended ViaBedrock's CameraShakeState, written from the mod's calls: the server's latest shake command
 * and the shakes that were running when it was sent, with its codec. Shake type 0 is positional, 1 rotational.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.List;

public record CameraShakeState(long sequence, Command command, Snapshot snapshot, float elapsed) {
    public static final Type<CameraShakeState> TYPE = new Type<>(CameraShakeState.class) {
        @Override
        public CameraShakeState read(final ByteBuf buffer) {
            final long sequence = buffer.readLong();
            final Command command = ModelSupport.readNullable(
                    buffer,
                    b -> new Command(b.readInt(), b.readFloat(), b.readFloat(), b.readBoolean())
            );
            final Snapshot snapshot = new Snapshot(
                    buffer.readLong(),
                    ModelSupport.readList(buffer, b -> new Shake(b.readInt(), b.readFloat(), b.readDouble(), b.readDouble()))
            );
            return new CameraShakeState(sequence, command, snapshot, buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final CameraShakeState value) {
            buffer.writeLong(value.sequence());
            ModelSupport.writeNullable(buffer, value.command(), (b, command) -> {
                b.writeInt(command.type());
                b.writeFloat(command.intensity());
                b.writeFloat(command.duration());
                b.writeBoolean(command.stop());
            });
            buffer.writeLong(value.snapshot().seed());
            ModelSupport.writeList(buffer, value.snapshot().shakes(), (b, shake) -> {
                b.writeInt(shake.type());
                b.writeFloat(shake.intensity());
                b.writeDouble(shake.duration());
                b.writeDouble(shake.elapsed());
            });
            buffer.writeFloat(value.elapsed());
        }
    };

    /// Start a shake of a type (0 positional, 1 rotational) for duration seconds, or stop every shake.
    public record Command(int type, float intensity, float duration, boolean stop) {
    }

    /// A running shake, elapsed seconds into its duration.
    public record Shake(int type, float intensity, double duration, double elapsed) {
    }

    /// The running shakes and the seed of their oscillation.
    public record Snapshot(long seed, List<Shake> shakes) {
        public Snapshot {
            shakes = List.copyOf(shakes);
        }

        public float positional() {
            return intensity(0);
        }

        public float rotational() {
            return intensity(1);
        }

        private float intensity(final int type) {
            float sum = 0.0F;
            for (final Shake shake : shakes) {
                if (shake.type() == type) {
                    sum += shake.intensity();
                }
            }
            return sum;
        }
    }
}
