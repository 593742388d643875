/*
 * Stand-in for Minecraft's PistonMovingBlockEntity (plain stand-in of the host, see README): a block being moved by a
 * piston: the moved state, the direction, whether the piston extends and whether this is the piston head itself, and
 * the progress (0 to 1, half a block a tick). Its tick advances the progress and, once moved, puts the block in place.
 * Loading reads whether it extends, whether it is the source piston and its facing (by direction index).
 */
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState blockState;
    private BlockState movedState;
    private Direction direction;
    private boolean extending;
    private boolean isSourcePiston;
    private float progress;
    private float progressO;

    public PistonMovingBlockEntity(final BlockPos pos, final BlockState blockState, final BlockState movedState,
                                   final Direction direction, final boolean extending, final boolean isSourcePiston) {
        super(pos);
        this.blockState = blockState;
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
        this.isSourcePiston = isSourcePiston;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public BlockState getMovedState() {
        return movedState;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isExtending() {
        return extending;
    }

    public boolean isSourcePiston() {
        return isSourcePiston;
    }

    public float getProgress(final float partialTick) {
        return progressO + (progress - progressO) * partialTick;
    }

    public static void tick(final Level level, final BlockPos pos, final BlockState state, final PistonMovingBlockEntity blockEntity) {
        blockEntity.progressO = blockEntity.progress;
        if (blockEntity.progress >= 1.0F) {
            // The state is placed as stored; Minecraft first fits it to its neighbours' shapes.
            level.setBlock(pos, blockEntity.movedState, 3);
            return;
        }
        final float next = Math.min(1.0F, blockEntity.progress + 0.5F);
        moveCollidedEntities(level, pos, next, blockEntity);
        blockEntity.progress = next;
    }

    /// Pushes the entities in the moving block's way; the host's level moves none.
    private static void moveCollidedEntities(final Level level, final BlockPos pos, final float progress,
                                             final PistonMovingBlockEntity blockEntity) {
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        extending = input.getBooleanOr("extending", extending);
        isSourcePiston = input.getBooleanOr("source", isSourcePiston);
        // Unlike Minecraft, the moved state and progress are not read, and a missing facing keeps
        // the current direction.
        direction = Direction.values()[Math.floorMod(input.getIntOr("facing", direction.ordinal()), Direction.values().length)];
    }
}
