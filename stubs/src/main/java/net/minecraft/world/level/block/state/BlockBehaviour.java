/*
 * Stand-in for Minecraft's BlockBehaviour (plain stand-in of the host, see README): what a block does with its states:
 * its outline, collision, camera, support and occlusion shapes (by default its full cube, collision as outline),
 * light emission and the random offset of its model (none, horizontal, or horizontal and downward), set through its
 * properties. Each state answers through its block (BlockStateBase).
 */
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    /// A level of nothing but air, to ask a state for shapes that do not depend on its surroundings.
    protected static final BlockGetter EMPTY_LEVEL = pos -> Blocks.AIR.defaultBlockState();
    protected final Properties properties;

    protected BlockBehaviour(final Properties properties) {
        this.properties = properties;
    }

    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                           final CollisionContext context) {
        return properties.hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                        final CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getInteractionShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return Shapes.empty();
    }

    protected VoxelShape getBlockSupportShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getOcclusionShape(final BlockState state) {
        return getShape(state, EMPTY_LEVEL, BlockPos.ZERO, CollisionContext.empty());
    }

    public enum OffsetType {
        NONE, XZ, XYZ
    }

    /// Where a state's model is moved to at a position.
    @FunctionalInterface
    public interface OffsetFunction {
        Vec3 evaluate(BlockState state, BlockPos pos);
    }

    /// The settings a block is made with.
    public static class Properties {
        private static final float MAX_HORIZONTAL_OFFSET = 0.25F;
        private static final float MAX_VERTICAL_OFFSET = 0.2F;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private OffsetFunction offsetFunction;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties lightLevel(final ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /// Moves the model by a pseudo-random amount fixed per column (and per block for the vertical part): up to a
        /// quarter block each way horizontally, and up to 0.2 down for XYZ.
        public Properties offsetType(final OffsetType offsetType) {
            offsetFunction = switch (offsetType) {
                case NONE -> null;
                case XZ -> (state, pos) -> {
                    final long seed = seed(pos.getX(), 0, pos.getZ());
                    return new Vec3(spread(seed, 0), 0.0, spread(seed, 8));
                };
                case XYZ -> (state, pos) -> {
                    final long seed = seed(pos.getX(), 0, pos.getZ());
                    return new Vec3(spread(seed, 0), -MAX_VERTICAL_OFFSET * ((seed >>> 16 & 0xFF) / 255.0), spread(seed, 8));
                };
            };
            return this;
        }

        /**
         * Minecraft hashes with Mth.getSeed and uses 16 steps, so these offsets differ from the
         * game's.
         */
        private static long seed(final int x, final int y, final int z) {
            long seed = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ y;
            seed ^= seed >>> 31;
            seed *= 0x94D049BB133111EBL;
            return seed ^ seed >>> 29;
        }

        private static double spread(final long seed, final int shift) {
            return ((seed >>> shift & 0xFF) / 255.0 - 0.5) * 2.0 * MAX_HORIZONTAL_OFFSET;
        }
    }

    /// One state of a block: its block, the values of the block's properties, and all it answers, through the block.
    public abstract static class BlockStateBase {
        private final Block owner;
        private final BlockBehaviour behaviour;
        private final VoxelShape shape;
        private final FluidState fluid;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(final Block owner, final VoxelShape shape, final FluidState fluid,
                                 final Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.behaviour = owner;
            this.shape = shape;
            this.fluid = fluid;
            this.values = Map.copyOf(values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        /// The shape the block was made with.
        public VoxelShape shape() {
            return shape;
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        public boolean hasProperty(final Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(final Property<T> property) {
            final Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in "
                        + owner);
            }
            return property.getValueClass().cast(value);
        }

        /// The block's state with the property set to the value.
        public <T extends Comparable<T>, V extends T> BlockState setValue(final Property<T> property, final V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in "
                        + owner);
            }
            return owner.stateWith(values, property, value);
        }

        public boolean isAir() {
            // Only Blocks.AIR counts; Minecraft also treats cave air and void air as air.
            return owner == Blocks.AIR;
        }

        public boolean is(final Block other) {
            return owner == other;
        }

        public boolean is(final TagKey<Block> tag) {
            return owner.is(tag);
        }

        public FluidState getFluidState() {
            return fluid;
        }

        public VoxelShape getShape(final BlockGetter level, final BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return behaviour.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return behaviour.getCollisionShape(asState(), level, pos, context);
        }

        public VoxelShape getVisualShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return behaviour.getVisualShape(asState(), level, pos, context);
        }

        public VoxelShape getInteractionShape(final BlockGetter level, final BlockPos pos) {
            return behaviour.getInteractionShape(asState(), level, pos);
        }

        public VoxelShape getBlockSupportShape(final BlockGetter level, final BlockPos pos) {
            return behaviour.getBlockSupportShape(asState(), level, pos);
        }

        public VoxelShape getOcclusionShape() {
            return behaviour.getOcclusionShape(asState());
        }

        public VoxelShape getFaceOcclusionShape(final Direction direction) {
            return getOcclusionShape().getFaceShape(direction);
        }

        public boolean canOcclude() {
            return behaviour.properties.canOcclude;
        }

        /// Whether the state hides what is behind it on every side: it occludes with a full cube.
        public boolean isSolidRender() {
            return canOcclude() && Shapes.equal(getOcclusionShape(), Shapes.block());
        }

        public boolean isCollisionShapeFullBlock(final BlockGetter level, final BlockPos pos) {
            return Shapes.equal(getCollisionShape(level, pos), Shapes.block());
        }

        /// Whether the collision shape reaches out of the block's own cell.
        public boolean hasLargeCollisionShape() {
            final List<AABB> boxes = getCollisionShape(EMPTY_LEVEL, BlockPos.ZERO).toAabbs();
            return boxes.stream().anyMatch(box -> box.minX < 0.0 || box.minY < 0.0 || box.minZ < 0.0
                    || box.maxX > 1.0 || box.maxY > 1.0 || box.maxZ > 1.0);
        }

        public boolean isFaceSturdy(final BlockGetter level, final BlockPos pos, final Direction direction) {
            return isFaceSturdy(level, pos, direction, SupportType.FULL);
        }

        public boolean isFaceSturdy(final BlockGetter level, final BlockPos pos, final Direction direction, final SupportType support) {
            return support.isSupporting(asState(), level, pos, direction);
        }

        public boolean isSuffocating(final BlockGetter level, final BlockPos pos) {
            return canOcclude() && isCollisionShapeFullBlock(level, pos);
        }

        /// How bright the state's ambient occlusion leaves a corner: dark beside a full collision cube.
        public float getShadeBrightness(final BlockGetter level, final BlockPos pos) {
            return isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
        }

        public int getLightEmission() {
            return behaviour.properties.lightEmission.applyAsInt(asState());
        }

        /// How much light the state takes away passing through: all from a solid cube, none from a clear one.
        public int getLightDampening() {
            return isSolidRender() ? 15 : propagatesSkylightDown() ? 0 : 1;
        }

        public boolean propagatesSkylightDown() {
            return fluid.isEmpty() && !Shapes.equal(getOcclusionShape(), Shapes.block());
        }

        public Vec3 getOffset(final BlockPos pos) {
            final OffsetFunction offset = behaviour.properties.offsetFunction;
            return offset == null ? Vec3.ZERO : offset.evaluate(asState(), pos);
        }
    }
}
