/*
 * Supplies Bedrock fence geometry for Java fence states while Bedrock rendering applies. A state's
 * four connection flags build a BedrockFenceGeometry. Its world-space boxes are then shifted into
 * block-local VoxelShapes for collision, outline and camera checks.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import net.raphimc.viabedrock.api.model.BedrockFenceGeometry;

import org.jetbrains.annotations.Nullable;

public final class BedrockFenceShapes {
    private BedrockFenceShapes() {
    }

    @Nullable
    public static BedrockFenceGeometry current(final BlockState state) {
        // Only FenceBlock states get Bedrock geometry; every other block keeps its vanilla shape.
        if (!(state.getBlock() instanceof FenceBlock)) {
            return null;
        }
        final Minecraft client = Minecraft.getInstance();
        if (client == null || client.getConnection() == null) {
            return null;
        }
        // Needs either active rendering metadata or a target of the latest Bedrock version;
        // otherwise vanilla fence shapes stay in use.
        if (!BedrockRenderingMetadata.active() && !ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            return null;
        }
        return geometry(state);
    }

    static BedrockFenceGeometry geometry(final BlockState state) {
        // The flags are passed in north, east, south, west order, matching the constructor's
        // parameter order.
        return new BedrockFenceGeometry(
            state.getValue(CrossCollisionBlock.NORTH),
            state.getValue(CrossCollisionBlock.EAST),
            state.getValue(CrossCollisionBlock.SOUTH),
            state.getValue(CrossCollisionBlock.WEST)
        );
    }

    public static VoxelShape collision(final BedrockFenceGeometry geometry, final BlockPos pos) {
        VoxelShape result = Shapes.empty();
        // Collision can be several boxes, which are unioned; degenerate boxes add nothing.
        for (final BedrockFenceGeometry.Box box : geometry.collisionBoxes(pos.getX(), pos.getY(), pos.getZ())) {
            result = Shapes.or(result, local(box, pos));
        }
        return result.optimize();
    }

    public static VoxelShape outline(final BedrockFenceGeometry geometry, final BlockPos pos) {
        // Outline and camera each come from a single box.
        return local(geometry.outline(pos.getX(), pos.getY(), pos.getZ()), pos);
    }

    public static VoxelShape camera(final BedrockFenceGeometry geometry, final BlockPos pos) {
        return local(geometry.cameraCollision(pos.getX(), pos.getY(), pos.getZ()), pos);
    }

    private static VoxelShape local(final BedrockFenceGeometry.Box box, final BlockPos pos) {
        // A box with zero or negative extent on any axis, such as minY equal to maxY, becomes an
        // empty shape instead of going to Shapes.box.
        if (box.minX() >= box.maxX() || box.minY() >= box.maxY() || box.minZ() >= box.maxZ()) {
            return Shapes.empty();
        }
        // Each bound is widened to double before the block coordinate is subtracted, so the
        // world-to-local shift is done in double precision.
        return Shapes.box(
            (double) box.minX() - pos.getX(),
            (double) box.minY() - pos.getY(),
            (double) box.minZ() - pos.getZ(),
            (double) box.maxX() - pos.getX(),
            (double) box.maxY() - pos.getY(),
            (double) box.maxZ() - pos.getZ()
        );
    }
}
