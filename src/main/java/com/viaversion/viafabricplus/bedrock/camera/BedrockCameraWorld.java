/*
 * Presents the client level to the camera follow and raycast code as a world of simple blocks. It
 * answers whether a point lies inside an opaque block, and it casts segments through
 * CameraRaycast, which calls back into base and extra for each block. Vanilla solids are reduced
 * to their collision shape's bounds, custom blocks to envelopes of their camera and selection
 * boxes, and fluids to entries tagged with their material. A null level makes every query report
 * nothing.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.model.CameraFollowRuntime;
import net.raphimc.viabedrock.api.model.CameraPose;
import net.raphimc.viabedrock.api.model.CameraRaycast;
import net.raphimc.viabedrock.api.model.CustomBlockProperties;
import net.raphimc.viabedrock.api.model.CustomBlockVisual;

final class BedrockCameraWorld implements CameraFollowRuntime.World, CameraRaycast.World {
    /**
     * May be null; BedrockCameraPosition passes the client's current level straight in.
     */
    private final ClientLevel level;

    BedrockCameraWorld(final ClientLevel level) {
        this.level = level;
    }

    @Override
    public boolean insideSolidBlock(final CameraPose.Vector origin) {
        if (level == null) {
            return false;
        }
        // BlockPos.containing floors each coordinate, so x = -0.5 falls in block -1.
        final var state = level.getBlockState(BlockPos.containing(origin.x(), origin.y(), origin.z()));
        final var custom = BedrockCustomBlocks.current(state);
        // Custom blocks decide by their occluding flag, vanilla blocks by whether they render as
        // solid.
        return custom != null ? custom.definition().occluding() : state.isSolidRender();
    }

    @Override
    public CameraPose.Vector cast(final CameraPose.Vector start, final CameraPose.Vector end) {
        final CameraRaycast.Hit hit = CameraRaycast.cast(start, end, this);
        // Only the hit position is passed on, or null when the segment hits nothing.
        return hit != null ? hit.position() : null;
    }

    @Override
    public CameraRaycast.Block base(final int x, final int y, final int z) {
        if (level == null) {
            return null;
        }
        final BlockPos pos = new BlockPos(x, y, z);
        final BlockState state = level.getBlockState(pos);
        // Air yields no block for the ray to hit.
        if (state.isAir()) {
            return null;
        }
        if (state.getBlock() instanceof LiquidBlock) {
            // Liquid blocks are described only by their fluid.
            return liquid(state.getFluidState());
        }
        final var custom = BedrockCustomBlocks.current(state);
        if (custom != null) {
            final CustomBlockProperties definition = custom.definition();
            // The first box envelopes the camera boxes and the second envelopes the selection
            // boxes at this position; either is null when the definition returns no boxes.
            return new CameraRaycast.Block(
                    null,
                    false,
                    envelope(definition.cameraBoxesAt(x, y, z)),
                    envelope(definition.selectionBoxesAt(x, y, z)),
                    CameraRaycast.Pick.ALWAYS
            );
        }
        final VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return null;
        }
        // A shape made of several boxes collapses to its overall bounds, which are offset by the
        // block position; e.g. block x = 3 with minX 0.25 gives 3.25.
        final AABB bounds = shape.bounds();
        final CameraRaycast.Box box = new CameraRaycast.Box(
                (float) x + (float) bounds.minX,
                (float) y + (float) bounds.minY,
                (float) z + (float) bounds.minZ,
                (float) x + (float) bounds.maxX,
                (float) y + (float) bounds.maxY,
                (float) z + (float) bounds.maxZ
        );
        // For vanilla blocks, the same box is used for both roles.
        return new CameraRaycast.Block(null, false, box, box, CameraRaycast.Pick.ALWAYS);
    }

    @Override
    public CameraRaycast.Block extra(final int x, final int y, final int z) {
        if (level == null) {
            return null;
        }
        final var state = level.getBlockState(new BlockPos(x, y, z));
        // This reports fluid held inside a non-liquid block; liquid blocks are already covered by
        // base, so their fluid is not reported twice.
        return !(state.getBlock() instanceof LiquidBlock) && !state.getFluidState().isEmpty()
                ? liquid(state.getFluidState()) : null;
    }

    private static CameraRaycast.Block liquid(final FluidState fluid) {
        // Water and lava are identified by tag, and any other fluid by its type.
        final Object material = fluid.is(FluidTags.WATER) ? FluidTags.WATER : fluid.is(FluidTags.LAVA) ? FluidTags.LAVA : fluid.getType();
        return new CameraRaycast.Block(material, true, null, null, CameraRaycast.Pick.LIQUID);
    }

    /**
     * Builds the smallest box that contains every given box, or null for an empty list; x ranges
     * 0..0.5 and 0.25..1 give 0..1.
     */
    private static CameraRaycast.Box envelope(final List<CustomBlockVisual.Box> boxes) {
        if (boxes.isEmpty()) {
            return null;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (final CustomBlockVisual.Box box : boxes) {
            minX = Math.min(minX, (float) box.minX());
            minY = Math.min(minY, (float) box.minY());
            minZ = Math.min(minZ, (float) box.minZ());
            maxX = Math.max(maxX, (float) box.maxX());
            maxY = Math.max(maxY, (float) box.maxY());
            maxZ = Math.max(maxZ, (float) box.maxZ());
        }
        return new CameraRaycast.Box(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
