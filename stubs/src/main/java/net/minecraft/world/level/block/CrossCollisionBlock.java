/*
 * Stand-in for Minecraft's CrossCollisionBlock (plain stand-in of the host, see README): a block with a centre post and
 * an arm towards each side it connects to (fences, panes, bars). The outline has the post and arm heights; the
 * collision reaches the collision height (above a block for fences).
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    /**
     * In this stub the property gives the block no fluid, unlike Minecraft, where a waterlogged
     * fence, pane or bar holds a water source.
     */
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    private final float postWidth;
    private final float armWidth;
    private final float postHeight;
    private final float armHeight;
    private final float collisionHeight;

    /// Sizes in pixels (a block is 16).
    protected CrossCollisionBlock(final float postWidth, final float armWidth, final float postHeight, final float armHeight,
                                  final float collisionHeight, final Properties properties) {
        super(properties);
        this.postWidth = postWidth;
        this.armWidth = armWidth;
        this.postHeight = postHeight;
        this.armHeight = armHeight;
        this.collisionHeight = collisionHeight;
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return shape(state, postHeight, armHeight);
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                           final CollisionContext context) {
        return shape(state, collisionHeight, collisionHeight);
    }

    private VoxelShape shape(final BlockState state, final float postTop, final float armTop) {
        final double post0 = (8.0 - postWidth / 2.0) / 16.0;
        final double post1 = (8.0 + postWidth / 2.0) / 16.0;
        final double arm0 = (8.0 - armWidth / 2.0) / 16.0;
        final double arm1 = (8.0 + armWidth / 2.0) / 16.0;
        final double post = postTop / 16.0;
        final double arm = armTop / 16.0;
        VoxelShape shape = Shapes.box(post0, 0.0, post0, post1, post, post1);
        if (state.getValue(NORTH)) {
            shape = Shapes.or(shape, Shapes.box(arm0, 0.0, 0.0, arm1, arm, post0));
        }
        if (state.getValue(SOUTH)) {
            shape = Shapes.or(shape, Shapes.box(arm0, 0.0, post1, arm1, arm, 1.0));
        }
        if (state.getValue(WEST)) {
            shape = Shapes.or(shape, Shapes.box(0.0, 0.0, arm0, post0, arm, arm1));
        }
        if (state.getValue(EAST)) {
            shape = Shapes.or(shape, Shapes.box(post1, 0.0, arm0, 1.0, arm, arm1));
        }
        return shape;
    }
}
