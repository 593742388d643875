/*
 * Stand-in for Minecraft's ClientLevel (plain stand-in of the host, see README): a level on the client; its particles
 * go to the client's particle engine, and it keeps the ranges of sections marked for a redraw.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientLevel extends Level {
    private final List<SectionRange> dirtySections = new ArrayList<>();

    public Entity getEntity(final UUID uuid) {
        for (final Entity entity : entities.values()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public boolean hasChunk(final int x, final int z) {
        return getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z,
                            final double xSpeed, final double ySpeed, final double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /// Marks the sections (section coordinates, bounds included) to be rebuilt.
    public void setSectionRangeDirty(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
        dirtySections.add(new SectionRange(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public List<SectionRange> dirtySections() {
        return List.copyOf(dirtySections);
    }

    public record SectionRange(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
