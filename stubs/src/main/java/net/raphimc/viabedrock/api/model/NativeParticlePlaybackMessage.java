/*
 * Replacement of extended ViaBedrock's NativeParticlePlaybackMessage, written from the mod's calls: a Bedrock particle
 * effect the server spawned: its identifier and (for an attached effect) its offset from the actor, the world origin
 * of an unattached effect, the Java actor it is attached to (null: none), the Molang variables it starts with, and
 * the encoded Java particle packet to fall back on (empty: none), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record NativeParticlePlaybackMessage(
        Effect effect,
        Position3f origin,
        Actor actor,
        MolangVariables variables,
        byte[] fallback
) {
    /// Largest fallback packet body accepted.
    private static final int MAX_FALLBACK = 1 << 20;

    public static final Type<NativeParticlePlaybackMessage> TYPE = new Type<>(NativeParticlePlaybackMessage.class) {
        @Override
        public NativeParticlePlaybackMessage read(final ByteBuf buffer) {
            final Effect effect = new Effect(ModelSupport.readString(buffer), ModelSupport.readPosition(buffer));
            final Position3f origin = ModelSupport.readPosition(buffer);
            final Actor actor = ModelSupport.readNullable(buffer, b -> new Actor(b.readInt(), ModelSupport.readUuid(b)));
            final MolangVariables variables = MolangVariables.TYPE.read(buffer);
            final int length = buffer.readInt();
            if (length < 0 || length > MAX_FALLBACK || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid particle fallback length " + length);
            }
            final byte[] fallback = new byte[length];
            buffer.readBytes(fallback);
            return new NativeParticlePlaybackMessage(effect, origin, actor, variables, fallback);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeParticlePlaybackMessage value) {
            ModelSupport.writeString(buffer, value.effect().identifier());
            ModelSupport.writePosition(buffer, value.effect().position());
            ModelSupport.writePosition(buffer, value.origin());
            ModelSupport.writeNullable(buffer, value.actor(), (b, actor) -> {
                b.writeInt(actor.javaId());
                ModelSupport.writeUuid(b, actor.javaUuid());
            });
            MolangVariables.TYPE.write(buffer, value.variables());
            buffer.writeInt(value.fallback().length);
            buffer.writeBytes(value.fallback());
        }
    };

    public NativeParticlePlaybackMessage {
        variables = variables == null ? MolangVariables.EMPTY : variables;
        fallback = fallback == null ? new byte[0] : fallback.clone();
    }

    /// The effect identifier and its position: the offset from the actor when attached.
    public record Effect(String identifier, Position3f position) {
    }

    /// The Java entity id and uuid of the actor an effect follows.
    public record Actor(int javaId, UUID javaUuid) {
    }
}
