/*
 * Replacement of extended ViaBedrock's NativeActorPickingMessage, written from the mod's calls: the picking proxies of
 * an actor (one Java proxy entity per part, each with its box width along x and z and its height, standing on the
 * proxy's position) for one lifetime of the owning actor, or the removal of them, with the codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

public sealed interface NativeActorPickingMessage permits NativeActorPickingMessage.Snapshot, NativeActorPickingMessage.Remove {
    Type<NativeActorPickingMessage> TYPE = new Type<>(NativeActorPickingMessage.class) {
        @Override
        public NativeActorPickingMessage read(final ByteBuf buffer) {
            final boolean snapshot = buffer.readBoolean();
            final UUID owner = ModelSupport.readUuid(buffer);
            final UUID lifetime = ModelSupport.readUuid(buffer);
            if (!snapshot) {
                return new Remove(owner, lifetime);
            }
            return new Snapshot(owner, lifetime, ModelSupport.readList(buffer, b -> new Part(
                    ModelSupport.readUuid(b), b.readFloat(), b.readFloat(), b.readFloat())));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorPickingMessage value) {
            switch (value) {
                case Snapshot snapshot -> {
                    buffer.writeBoolean(true);
                    ModelSupport.writeUuid(buffer, snapshot.owner());
                    ModelSupport.writeUuid(buffer, snapshot.lifetime());
                    ModelSupport.writeList(buffer, snapshot.parts(), (b, part) -> {
                        ModelSupport.writeUuid(b, part.proxy());
                        b.writeFloat(part.widthX());
                        b.writeFloat(part.widthZ());
                        b.writeFloat(part.height());
                    });
                }
                case Remove remove -> {
                    buffer.writeBoolean(false);
                    ModelSupport.writeUuid(buffer, remove.owner());
                    ModelSupport.writeUuid(buffer, remove.lifetime());
                }
            }
        }
    };

    /// The owner's current picking parts (empty: none).
    record Snapshot(UUID owner, UUID lifetime, List<Part> parts) implements NativeActorPickingMessage {
        public Snapshot {
            parts = List.copyOf(parts);
        }
    }

    /// The owner's parts of that lifetime are gone.
    record Remove(UUID owner, UUID lifetime) implements NativeActorPickingMessage {
    }

    /// One proxy entity and the size of its picking box.
    record Part(UUID proxy, float widthX, float widthZ, float height) {
    }
}
