/*
 * Stand-in for Minecraft's ClipContext (plain stand-in of the host, see README): a ray from one point to another and
 * which shapes it stops at: the blocks' outlines (a host block's outline is its one shape) and source fluids.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(final Vec3 from, final Vec3 to, final Block block, final Fluid fluid, final CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return switch (block) {
            // OUTLINE yields the collision shape here; Minecraft gives the block's outline shape
            // instead.
            case OUTLINE -> state.getCollisionShape(level, pos, collisionContext);
        };
    }

    public VoxelShape getFluidShape(final FluidState state, final BlockGetter level, final BlockPos pos) {
        return switch (fluid) {
            case SOURCE_ONLY -> state.isSource() ? state.getShape(level, pos) : Shapes.empty();
        };
    }

    public enum Block {
        OUTLINE
    }

    public enum Fluid {
        SOURCE_ONLY
    }
}
