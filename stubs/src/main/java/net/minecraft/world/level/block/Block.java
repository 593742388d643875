/*
 * Stand-in for Minecraft's Block (plain stand-in of the host, see README): a block with its states, one for each
 * combination of its properties' values (a block without properties has one), numbered in the order blocks and their
 * states are made, in the tags it belongs to. A block made from a shape has that shape as outline and collision.
 */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private final VoxelShape shape;
    private final Set<TagKey<Block>> tags;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(final VoxelShape collision, final FluidState fluid, final Set<TagKey<Block>> tags) {
        this(Properties.of(), collision, fluid, tags);
    }

    public Block(final VoxelShape collision, final FluidState fluid) {
        this(collision, fluid, Set.of());
    }

    public Block(final VoxelShape collision) {
        this(collision, new FluidState(Fluids.EMPTY));
    }

    /// A full-cube block of the properties (its subclass gives its own shapes).
    public Block(final Properties properties) {
        this(properties, Shapes.block(), new FluidState(Fluids.EMPTY), Set.of());
    }

    private Block(final Properties properties, final VoxelShape shape, final FluidState fluid, final Set<TagKey<Block>> tags) {
        super(properties);
        this.shape = shape;
        this.tags = Set.copyOf(tags);
        final StateDefinition.Builder definition = new StateDefinition.Builder();
        createBlockStateDefinition(definition);
        List<Map<Property<?>, Comparable<?>>> combinations = List.of(Map.of());
        for (final Property<?> property : definition.properties()) {
            final List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (final Map<Property<?>, Comparable<?>> combination : combinations) {
                for (final Comparable<?> value : property.getPossibleValues()) {
                    final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        for (final Map<Property<?>, Comparable<?>> values : combinations) {
            final BlockState state = new BlockState(this, shape, fluid, values);
            states.put(state.getValues(), state);
            BLOCK_STATE_REGISTRY.add(state);
            if (defaultState == null) {
                defaultState = state;
            }
        }
    }

    /// Adds the properties the block's states are made of; a plain block has none.
    protected void createBlockStateDefinition(final StateDefinition.Builder builder) {
    }

    protected final void registerDefaultState(final BlockState state) {
        defaultState = state;
    }

    /// The state of this block with the values, one changed.
    public BlockState stateWith(final Map<Property<?>, Comparable<?>> values, final Property<?> property, final Comparable<?> value) {
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + this);
        }
        // A property the block lacks gives null here; Minecraft throws IllegalArgumentException
        // for it.
        final Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return states.get(Map.copyOf(changed));
    }

    public static int getId(final BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    public boolean is(final TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return Shapes.equal(shape, Shapes.block());
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return shape;
    }
}
