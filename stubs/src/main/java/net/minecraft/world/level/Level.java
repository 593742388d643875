/*
 * Stand-in for Minecraft's Level (plain stand-in of the host, see README): the blocks and entities of a world kept
 * in maps.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;

public class Level implements BlockGetter {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final ChunkSource chunks = new ChunkSource(16);

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        return blocks.getOrDefault(pos.immutable(), Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags) {
        blocks.put(pos.immutable(), state);
        return true;
    }

    public void addEntity(final Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(final int id) {
        return entities.get(id);
    }

    public List<Entity> getEntities(final Entity except, final AABB bounds, final Predicate<? super Entity> filter) {
        final List<Entity> found = new ArrayList<>();
        for (final Entity entity : entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(bounds) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public ChunkSource getChunkSource() {
        return chunks;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }
}
