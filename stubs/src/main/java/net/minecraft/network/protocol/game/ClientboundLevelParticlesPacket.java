/*
 * Stand-in for Minecraft's ClientboundLevelParticlesPacket (plain stand-in of the host, see README): particles to
 * spawn around a point. On the wire: override limiter and always show (booleans), x, y, z (doubles), the spread on
 * each axis and the maximum speed (floats), the count (int), then the particle type as a VarInt of its number in the
 * particle type registry (the host's types carry no further options).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
                                              float xDist, float yDist, float zDist, float maxSpeed, int count,
                                              ParticleOptions particle) implements Packet<ClientPacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelParticlesPacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundLevelParticlesPacket::write, ClientboundLevelParticlesPacket::read);

    private static ClientboundLevelParticlesPacket read(final RegistryFriendlyByteBuf buffer) {
        final boolean overrideLimiter = buffer.readBoolean();
        final boolean alwaysShow = buffer.readBoolean();
        final double x = buffer.readDouble();
        final double y = buffer.readDouble();
        final double z = buffer.readDouble();
        final float xDist = buffer.readFloat();
        final float yDist = buffer.readFloat();
        final float zDist = buffer.readFloat();
        final float maxSpeed = buffer.readFloat();
        final int count = buffer.readInt();
        final int id = buffer.readVarInt();
        final ParticleType<?> type = types(buffer).byId(id);
        if (!(type instanceof final ParticleOptions particle)) {
            throw new IllegalArgumentException("Unknown particle type " + id);
        }
        return new ClientboundLevelParticlesPacket(overrideLimiter, alwaysShow, x, y, z, xDist, yDist, zDist, maxSpeed, count, particle);
    }

    private void write(final RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(overrideLimiter);
        buffer.writeBoolean(alwaysShow);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(xDist);
        buffer.writeFloat(yDist);
        buffer.writeFloat(zDist);
        buffer.writeFloat(maxSpeed);
        buffer.writeInt(count);
        final int id = types(buffer).getId(particle.getType());
        if (id < 0) {
            throw new IllegalArgumentException("Unregistered particle type " + particle.getType());
        }
        buffer.writeVarInt(id);
    }

    private static Registry<ParticleType<?>> types(final RegistryFriendlyByteBuf buffer) {
        return buffer.registryAccess().lookupOrThrow(Registries.PARTICLE_TYPE);
    }
}
