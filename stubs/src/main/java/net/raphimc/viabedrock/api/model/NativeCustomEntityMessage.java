/*
 * Replacement of extended ViaBedrock's NativeCustomEntityMessage, written from the mod's calls: the render data of a
 * data-driven (custom) Bedrock entity, its identifier, scale and the models its render controllers evaluated to, or the
 * removal of it, with the codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.raphimc.viabedrock.api.model.entity.CustomEntity;

public sealed interface NativeCustomEntityMessage permits NativeCustomEntityMessage.Snapshot, NativeCustomEntityMessage.Remove {
    Type<NativeCustomEntityMessage> TYPE = new Type<>(NativeCustomEntityMessage.class) {
        @Override
        public NativeCustomEntityMessage read(final ByteBuf buffer) {
            final boolean snapshot = buffer.readBoolean();
            final UUID uuid = ModelSupport.readUuid(buffer);
            if (!snapshot) {
                return new Remove(uuid);
            }
            return new Snapshot(uuid, ModelSupport.readString(buffer), buffer.readFloat(), ModelSupport.readList(buffer, b -> {
                final String geometry = ModelSupport.readString(b);
                final List<String> textures = ModelSupport.readList(b, ModelSupport::readString);
                final Map<String, String> materials = new LinkedHashMap<>();
                for (final String entry : ModelSupport.readList(b, ModelSupport::readString)) {
                    final int split = entry.indexOf('\n');
                    materials.put(entry.substring(0, split), entry.substring(split + 1));
                }
                return new CustomEntity.EvaluatedModel(geometry, textures, materials);
            }));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCustomEntityMessage value) {
            switch (value) {
                case Snapshot snapshot -> {
                    buffer.writeBoolean(true);
                    ModelSupport.writeUuid(buffer, snapshot.uuid());
                    ModelSupport.writeString(buffer, snapshot.identifier());
                    buffer.writeFloat(snapshot.scale());
                    ModelSupport.writeList(buffer, snapshot.models(), (b, model) -> {
                        ModelSupport.writeString(b, model.geometry());
                        ModelSupport.writeList(b, model.textures(), ModelSupport::writeString);
                        // A bone pattern and its material as one "pattern\nmaterial" string
                        ModelSupport.writeList(b, model.materials().entrySet().stream()
                                .map(entry -> entry.getKey() + '\n' + entry.getValue()).toList(), ModelSupport::writeString);
                    });
                }
                case Remove remove -> {
                    buffer.writeBoolean(false);
                    ModelSupport.writeUuid(buffer, remove.uuid());
                }
            }
        }
    };

    /// The entity's identifier (e.g. "example:robot"), scale and evaluated models, in draw order.
    record Snapshot(UUID uuid, String identifier, float scale, List<CustomEntity.EvaluatedModel> models)
            implements NativeCustomEntityMessage {
        public Snapshot {
            models = List.copyOf(models);
        }
    }

    /// The entity is gone.
    record Remove(UUID uuid) implements NativeCustomEntityMessage {
    }
}
