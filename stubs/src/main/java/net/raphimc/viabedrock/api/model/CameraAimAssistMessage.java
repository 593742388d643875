/*
 * Replacement of extended ViaBedrock's CameraAimAssistMessage, written from the mod's calls: the server's aim-assist
 * view (null: cleared) with its sequence and the actors bound to aim-assist categories, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

public record CameraAimAssistMessage(long sequence, CameraAimAssistView view, List<Binding> bindings) {
    public static final Type<CameraAimAssistMessage> TYPE = new Type<>(CameraAimAssistMessage.class) {
        @Override
        public CameraAimAssistMessage read(final ByteBuf buffer) {
            return new CameraAimAssistMessage(
                    buffer.readLong(),
                    ModelSupport.readNullable(buffer, b -> new CameraAimAssistView(
                            ModelSupport.readString(b), b.readFloat(), b.readFloat(), ModelSupport.readEnum(b, CameraAimAssistView.Camera.values())
                    )),
                    ModelSupport.readList(buffer, b -> new Binding(ModelSupport.readUuid(b), ModelSupport.readUuid(b), ModelSupport.readString(b)))
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CameraAimAssistMessage value) {
            buffer.writeLong(value.sequence());
            ModelSupport.writeNullable(buffer, value.view(), (b, view) -> {
                ModelSupport.writeString(b, view.presetId());
                b.writeFloat(view.viewAngle());
                b.writeFloat(view.distance());
                ModelSupport.writeEnum(b, view.camera());
            });
            ModelSupport.writeList(buffer, value.bindings(), (b, binding) -> {
                ModelSupport.writeUuid(b, binding.actor());
                ModelSupport.writeUuid(b, binding.lifetime());
                ModelSupport.writeString(b, binding.category());
            });
        }
    };

    public CameraAimAssistMessage {
        bindings = List.copyOf(bindings);
    }

    /// An actor, in the lifetime it had when bound, belongs to an aim-assist category.
    public record Binding(UUID actor, UUID lifetime, String category) {
    }
}
