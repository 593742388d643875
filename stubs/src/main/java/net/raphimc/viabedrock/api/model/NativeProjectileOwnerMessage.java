/*
 * Replacement of extended ViaBedrock's NativeProjectileOwnerMessage, written from the mod's calls: which actor owns a
 * projectile (e.g. who holds a fishing hook), both named by their Java entity id and uuid (the local player by a flag,
 * its uuid may be left out), a null owner clearing it, with the codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

public record NativeProjectileOwnerMessage(Target projectile, Target owner) {
    public static final Type<NativeProjectileOwnerMessage> TYPE = new Type<>(NativeProjectileOwnerMessage.class) {
        @Override
        public NativeProjectileOwnerMessage read(final ByteBuf buffer) {
            return new NativeProjectileOwnerMessage(readTarget(buffer), ModelSupport.readNullable(buffer, NativeProjectileOwnerMessage::readTarget));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeProjectileOwnerMessage value) {
            writeTarget(buffer, value.projectile());
            ModelSupport.writeNullable(buffer, value.owner(), NativeProjectileOwnerMessage::writeTarget);
        }
    };

    public NativeProjectileOwnerMessage {
        if (projectile == null) {
            throw new IllegalArgumentException("A projectile owner message needs the projectile");
        }
    }

    private static Target readTarget(final ByteBuf buffer) {
        return new Target(buffer.readInt(), ModelSupport.readNullable(buffer, ModelSupport::readUuid), buffer.readBoolean());
    }

    private static void writeTarget(final ByteBuf buffer, final Target target) {
        buffer.writeInt(target.entityId());
        ModelSupport.writeNullable(buffer, target.uuid(), ModelSupport::writeUuid);
        buffer.writeBoolean(target.localPlayer());
    }

    /// A Java entity by id, confirmed by its uuid or, for the local player, by being the local player.
    public record Target(int entityId, UUID uuid, boolean localPlayer) {
        public Target {
            if (uuid == null && !localPlayer) {
                throw new IllegalArgumentException("An actor other than the local player needs its uuid");
            }
        }

        /// Whether the Java entity with that id and uuid is this target.
        public boolean matches(final int id, final UUID entityUuid) {
            return entityId == id && (localPlayer || uuid.equals(entityUuid));
        }
    }
}
