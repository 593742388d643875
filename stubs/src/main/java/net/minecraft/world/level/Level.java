/*
 * Stand-in for Minecraft's Level (plain stand-in of the host, see README): the blocks and entities of a world kept
 * in maps, its registries, its game and day time and its random source, its rain and thunder levels (each eased
 * between the last tick's value and this one's), whether it is a client's level, and the dimension it is (the
 * overworld unless the host moves the player into another).
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.parse("the_nether"));
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final ChunkSource chunks = new ChunkSource(16);
    private final RegistryAccess registries = RegistryAccess.vanilla();
    private final RandomSource random = RandomSource.create();
    private final boolean clientSide;
    private long gameTime;
    private long dayTime;
    private final LevelData levelData = new LevelData() {
        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }
    };
    private ResourceKey<Level> dimension = OVERWORLD;
    protected float oRainLevel;
    protected float rainLevel;
    protected float oThunderLevel;
    protected float thunderLevel;

    public Level() {
        this(null, OVERWORLD, null, null, false, false, 0L, 0);
    }

    /// A level starting from the clocks of the level data given (null: at 0) in the dimension (null: the overworld).
    protected Level(final LevelData levelData, final ResourceKey<Level> dimension, final RegistryAccess registryAccess,
                    final Holder<?> dimensionType, final boolean clientSide, final boolean debug, final long biomeZoomSeed,
                    final int maxChainedNeighborUpdates) {
        this.clientSide = clientSide;
        if (levelData != null) {
            gameTime = levelData.getGameTime();
            dayTime = levelData.getDayTime();
        }
        if (dimension != null) {
            this.dimension = dimension;
        }
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(final long dayTime) {
        this.dayTime = dayTime;
    }

    public float getRainLevel(final float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    /// Sets this tick's and the last tick's rain level (0-1).
    public void setRainLevel(final float rainLevel) {
        // No clamping here; Minecraft clamps the value to 0-1 before setting both.
        this.oRainLevel = rainLevel;
        this.rainLevel = rainLevel;
    }

    public float getThunderLevel(final float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    public void setThunderLevel(final float thunderLevel) {
        this.oThunderLevel = thunderLevel;
        this.thunderLevel = thunderLevel;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /// The host puts the level in another dimension (as a respawn there would).
    public void setDimension(final ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // Unset positions read as plain air at any height; Minecraft gives void air outside the
        // build height.
        return blocks.getOrDefault(pos.immutable(), Blocks.AIR.defaultBlockState());
    }

    public FluidState getFluidState(final BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /// True when no block's collision shape and no entity the entity collides with intersects the box.
    public boolean noCollision(final Entity entity, final AABB box) {
        final CollisionContext context = CollisionContext.of(entity);
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX) - 1; x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY) - 1; y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ) - 1; z <= Mth.floor(box.maxZ); z++) {
                    pos.set(x, y, z);
                    for (final AABB shape : getBlockState(pos).getCollisionShape(this, pos, context).move(x, y, z).toAabbs()) {
                        if (shape.intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return getEntities(entity, box, other -> entity == null || entity.canCollideWith(other)).isEmpty();
    }

    /// The collision shapes (placed in the world) of the blocks whose cells the box touches, empty ones left out.
    public List<VoxelShape> getBlockCollisions(final Entity entity, final AABB box) {
        // Minecraft also scans cells around the box for tall shapes and keeps only shapes meeting
        // the box; here every non-empty shape of a touched cell counts.
        final CollisionContext context = CollisionContext.of(entity);
        final List<VoxelShape> shapes = new ArrayList<>();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    pos.set(x, y, z);
                    final VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
                    if (!shape.isEmpty()) {
                        shapes.add(shape.move(x, y, z));
                    }
                }
            }
        }
        return shapes;
    }

    /// True when no full block stands above the position.
    public boolean canSeeSky(final BlockPos pos) {
        for (final Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
            final BlockPos at = block.getKey();
            if (at.getX() == pos.getX() && at.getZ() == pos.getZ() && at.getY() > pos.getY() && block.getValue().isSolidRender()) {
                return false;
            }
        }
        return true;
    }

    public RandomSource getRandom() {
        return random;
    }

    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags) {
        // Flags are ignored and any height is stored; Minecraft returns false outside the build
        // height.
        blocks.put(pos.immutable(), state);
        return true;
    }

    public void addEntity(final Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(final int id) {
        return entities.get(id);
    }

    /// The entity of the id leaves the level.
    public void removeEntity(final int id, final Entity.RemovalReason reason) {
        final Entity entity = entities.remove(id);
        if (entity != null) {
            entity.discard();
        }
    }

    /// The entity of the id, or null.
    public Entity getEntity(final UUID uuid) {
        for (final Entity entity : entities.values()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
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

    public boolean hasChunkAt(final BlockPos pos) {
        return chunks.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false) != null;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    /// Advances the game and day time by one tick.
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public int getMinY() {
        // Fixed overworld limits in every dimension; Minecraft takes them from the dimension type.
        return -64;
    }

    public int getMaxY() {
        return 319;
    }
}
