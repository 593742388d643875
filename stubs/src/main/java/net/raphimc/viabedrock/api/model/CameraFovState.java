/*
 * Replacement of extended ViaBedrock's CameraFovState, written from the mod's calls: the server's field-of-view command
 * and the transition it was in when sent, with its codec. Angles are radians; a local value means the client's own fov.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record CameraFovState(long sequence, Command command, Transition transition, float elapsed) {
    public static final Type<CameraFovState> TYPE = new Type<>(CameraFovState.class) {
        @Override
        public CameraFovState read(final ByteBuf buffer) {
            final long sequence = buffer.readLong();
            final Command command = ModelSupport.readNullable(buffer, b -> new Command(readValue(b), b.readFloat(), readEase(b)));
            final Transition transition = new Transition(
                    ModelSupport.readNullable(buffer, CameraFovState::readValue),
                    ModelSupport.readNullable(buffer, CameraFovState::readValue),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    readEase(buffer)
            );
            return new CameraFovState(sequence, command, transition, buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final CameraFovState value) {
            buffer.writeLong(value.sequence());
            ModelSupport.writeNullable(buffer, value.command(), (b, command) -> {
                writeValue(b, command.target());
                b.writeFloat(command.duration());
                ModelSupport.writeEnum(b, command.ease());
            });
            final Transition transition = value.transition();
            ModelSupport.writeNullable(buffer, transition.from(), CameraFovState::writeValue);
            ModelSupport.writeNullable(buffer, transition.to(), CameraFovState::writeValue);
            buffer.writeFloat(transition.duration());
            buffer.writeFloat(transition.elapsed());
            ModelSupport.writeEnum(buffer, transition.ease());
            buffer.writeFloat(value.elapsed());
        }
    };

    private static void writeValue(final ByteBuf buffer, final Value value) {
        buffer.writeFloat(value.radians());
        buffer.writeBoolean(value.local());
    }

    private static Value readValue(final ByteBuf buffer) {
        return new Value(buffer.readFloat(), buffer.readBoolean());
    }

    private static CameraPose.Ease readEase(final ByteBuf buffer) {
        return ModelSupport.readEnum(buffer, CameraPose.Ease.values());
    }

    /// A field of view in radians, or (local) the client's own field of view.
    public record Value(float radians, boolean local) {
        public static Value constant(final float radians) {
            return new Value(radians, false);
        }
    }

    /// Ease the field of view to target over duration seconds.
    public record Command(Value target, float duration, CameraPose.Ease ease) {
    }

    /// An easing from one value to another, elapsed seconds into its duration; EMPTY has no target.
    public record Transition(Value from, Value to, float duration, float elapsed, CameraPose.Ease ease) {
        public static final Transition EMPTY = new Transition(null, null, 0.0F, 0.0F, CameraPose.Ease.LINEAR);

        /// This transition with local values replaced by the given client fov.
        public Transition resolveLocal(final float normalRadians) {
            return new Transition(resolve(from, normalRadians), resolve(to, normalRadians), duration, elapsed, ease);
        }

        private static Value resolve(final Value value, final float normalRadians) {
            return value != null && value.local() ? Value.constant(normalRadians) : value;
        }
    }
}
