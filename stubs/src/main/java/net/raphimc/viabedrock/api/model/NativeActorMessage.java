/*
 * Replacement of extended ViaBedrock's NativeActorMessage, written from the mod's calls: the server's actor metadata
 * (lifetime, runtime and unique ids, scale, flags, spell colour ARGB, actor properties by name (numbers, booleans or
 * enum names), variant and mark variant; the Bedrock actor identifier (e.g. "minecraft:pig", "" when not sent), whether
 * the actor is the local player, and its name tag ("" when none). Two codecs: TYPE (actor_state_v2) carries no unique
 * id, identifier or local-player flag (read back as null, "" and false); CURRENT_TYPE (actor_state_v3) carries every field.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public sealed interface NativeActorMessage permits NativeActorMessage.Snapshot {
    /// The actor_state_v2 layout: no unique id, identifier or local-player flag.
    Type<NativeActorMessage> TYPE = new Type<>(NativeActorMessage.class) {
        @Override
        public NativeActorMessage read(final ByteBuf buffer) {
            return readSnapshot(buffer, false);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorMessage value) {
            writeSnapshot(buffer, value, false);
        }
    };

    /// The actor_state_v3 layout: every field of the snapshot.
    Type<NativeActorMessage> CURRENT_TYPE = new Type<>(NativeActorMessage.class) {
        @Override
        public NativeActorMessage read(final ByteBuf buffer) {
            return readSnapshot(buffer, true);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorMessage value) {
            writeSnapshot(buffer, value, true);
        }
    };

    record Snapshot(
            UUID uuid,
            UUID lifetime,
            long runtimeId,
            Long uniqueId,
            float scale,
            Set<ActorFlags> flags,
            Integer spellColor,
            Map<String, Object> properties,
            int variant,
            int markVariant,
            String identifier,
            boolean localPlayer,
            String name
    ) implements NativeActorMessage {
        public Snapshot {
            flags = Set.copyOf(flags);
            properties = Map.copyOf(properties);
            identifier = identifier == null ? "" : identifier;
            name = name == null ? "" : name;
        }

        /// A snapshot without a name tag.
        public Snapshot(final UUID uuid, final UUID lifetime, final long runtimeId, final Long uniqueId, final float scale,
                        final Set<ActorFlags> flags, final Integer spellColor, final Map<String, Object> properties,
                        final int variant, final int markVariant, final String identifier, final boolean localPlayer) {
            this(uuid, lifetime, runtimeId, uniqueId, scale, flags, spellColor, properties, variant, markVariant, identifier, localPlayer, "");
        }

        /// A snapshot without an actor identifier, of an actor that is not the local player.
        public Snapshot(final UUID uuid, final UUID lifetime, final long runtimeId, final Long uniqueId, final float scale,
                        final Set<ActorFlags> flags, final Integer spellColor, final Map<String, Object> properties,
                        final int variant, final int markVariant) {
            this(uuid, lifetime, runtimeId, uniqueId, scale, flags, spellColor, properties, variant, markVariant, "", false, "");
        }
    }

    // The shared layout of both codecs; property values are tagged (0 int, 1 other numbers as float, 2 boolean,
    // 3 enum name)
    private static void writeSnapshot(final ByteBuf buffer, final NativeActorMessage message, final boolean identity) {
        final Snapshot value = (Snapshot) message;
        ModelSupport.writeUuid(buffer, value.uuid());
        ModelSupport.writeUuid(buffer, value.lifetime());
        buffer.writeLong(value.runtimeId());
        buffer.writeFloat(value.scale());
        buffer.writeInt(value.flags().size());
        for (final ActorFlags flag : value.flags()) {
            ModelSupport.writeEnum(buffer, flag);
        }
        ModelSupport.writeNullable(buffer, value.spellColor(), ByteBuf::writeInt);
        buffer.writeInt(value.properties().size());
        for (final Map.Entry<String, Object> property : value.properties().entrySet()) {
            ModelSupport.writeString(buffer, property.getKey());
            switch (property.getValue()) {
                case Integer number -> {
                    buffer.writeByte(0);
                    buffer.writeInt(number);
                }
                case Number number -> {
                    buffer.writeByte(1);
                    buffer.writeFloat(number.floatValue());
                }
                case Boolean flag -> {
                    buffer.writeByte(2);
                    buffer.writeBoolean(flag);
                }
                case String name -> {
                    buffer.writeByte(3);
                    ModelSupport.writeString(buffer, name);
                }
                default -> throw new IllegalArgumentException("Unsupported actor property " + property.getKey());
            }
        }
        buffer.writeInt(value.variant());
        buffer.writeInt(value.markVariant());
        ModelSupport.writeString(buffer, value.name());
        if (identity) {
            ModelSupport.writeNullable(buffer, value.uniqueId(), ByteBuf::writeLong);
            ModelSupport.writeString(buffer, value.identifier());
            buffer.writeBoolean(value.localPlayer());
        }
    }

    private static Snapshot readSnapshot(final ByteBuf buffer, final boolean identity) {
        final UUID uuid = ModelSupport.readUuid(buffer);
        final UUID lifetime = ModelSupport.readUuid(buffer);
        final long runtimeId = buffer.readLong();
        final float scale = buffer.readFloat();
        final int flagCount = buffer.readInt();
        if (flagCount < 0 || flagCount > ActorFlags.values().length) {
            throw new IllegalArgumentException("Invalid actor flag count " + flagCount);
        }
        final Set<ActorFlags> flags = EnumSet.noneOf(ActorFlags.class);
        for (int i = 0; i < flagCount; i++) {
            flags.add(ModelSupport.readEnum(buffer, ActorFlags.values()));
        }
        final Integer spellColor = ModelSupport.readNullable(buffer, ByteBuf::readInt);
        final int propertyCount = buffer.readInt();
        if (propertyCount < 0 || propertyCount > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid actor property count " + propertyCount);
        }
        final Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 0; i < propertyCount; i++) {
            final String name = ModelSupport.readString(buffer);
            final Object value = switch (buffer.readByte()) {
                case 0 -> buffer.readInt();
                case 1 -> buffer.readFloat();
                case 2 -> buffer.readBoolean();
                case 3 -> ModelSupport.readString(buffer);
                default -> throw new IllegalArgumentException("Unknown actor property tag of " + name);
            };
            properties.put(name, value);
        }
        final int variant = buffer.readInt();
        final int markVariant = buffer.readInt();
        final String name = ModelSupport.readString(buffer);
        if (!identity) {
            return new Snapshot(uuid, lifetime, runtimeId, null, scale, flags, spellColor, properties, variant, markVariant, "", false, name);
        }
        final Long uniqueId = ModelSupport.readNullable(buffer, ByteBuf::readLong);
        return new Snapshot(uuid, lifetime, runtimeId, uniqueId, scale, flags, spellColor, properties, variant, markVariant,
                ModelSupport.readString(buffer), buffer.readBoolean(), name);
    }
}
