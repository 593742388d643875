/*
 * Stand-in for Minecraft's ClientLevel (plain stand-in of the host, see README): a level on the client; its particles
 * go to the client's particle engine, and it keeps the ranges of sections marked for a redraw and the ticks of sky
 * flash left from lightning. Its blocks are lit as the host's levels are (no block light; full sky light open to the
 * sky) and shaded as the overworld's, or the nether's in the nether.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final List<SectionRange> dirtySections = new ArrayList<>();
    private int skyFlashTime;

    public ClientLevel() {
        super(null, OVERWORLD, null, null, true, false, 0L, 0);
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public void setSkyFlashTime(final int skyFlashTime) {
        this.skyFlashTime = skyFlashTime;
    }

    /// The time of day of the overworld's clock.
    public long getOverworldClockTime() {
        return getDayTime();
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return dimension().equals(NETHER) ? CardinalLighting.NETHER : CardinalLighting.DEFAULT;
    }

    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    public boolean hasChunk(final int x, final int z) {
        return getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z,
                            final double xSpeed, final double ySpeed, final double zSpeed) {
        // This goes straight to the particle engine, unlike Minecraft's ClientLevel, which passes
        // particles through the level renderer.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /// Marks the sections (section coordinates, bounds included) to be rebuilt.
    public void setSectionRangeDirty(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
        // This only records the range; Minecraft's ClientLevel hands it to the level renderer.
        dirtySections.add(new SectionRange(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public List<SectionRange> dirtySections() {
        return List.copyOf(dirtySections);
    }

    public record SectionRange(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
