/*
 * Stand-in for Minecraft's VoxelShape (plain stand-in of the host, see README): a shape kept as a list of boxes.
 */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A shape kept as the boxes it was built from, never merged into Minecraft's voxel grid, so box
 * listings follow build order.
 */
public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (final AABB box : boxes) {
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Drops only exact duplicate boxes; Minecraft's optimize joins all boxes into one union,
     * merging overlapping and touching ones.
     */
    public VoxelShape optimize() {
        final List<AABB> distinct = new ArrayList<>();
        for (final AABB box : boxes) {
            if (!distinct.contains(box)) {
                distinct.add(box);
            }
        }
        return new VoxelShape(distinct);
    }

    public VoxelShape move(final double x, final double y, final double z) {
        return new VoxelShape(boxes.stream().map(box -> box.move(x, y, z)).toList());
    }

    /// The part of the shape on the block's side: every box reaching that side, stretched through the whole block
    /// along the side's axis.
    public VoxelShape getFaceShape(final Direction direction) {
        final List<AABB> face = new ArrayList<>();
        for (final AABB box : boxes) {
            final boolean touches = switch (direction) {
                case DOWN -> box.minY <= 0.0;
                case UP -> box.maxY >= 1.0;
                case NORTH -> box.minZ <= 0.0;
                case SOUTH -> box.maxZ >= 1.0;
                case WEST -> box.minX <= 0.0;
                case EAST -> box.maxX >= 1.0;
            };
            if (touches) {
                face.add(switch (direction.getAxis()) {
                    case X -> new AABB(0.0, box.minY, box.minZ, 1.0, box.maxY, box.maxZ);
                    case Y -> new AABB(box.minX, 0.0, box.minZ, box.maxX, 1.0, box.maxZ);
                    case Z -> new AABB(box.minX, box.minY, 0.0, box.maxX, box.maxY, 1.0);
                });
            }
        }
        return new VoxelShape(face);
    }

    /**
     * Minecraft's toAabbs builds a new mutable list of merged boxes; this returns the held
     * unmodifiable list, so adding to it throws UnsupportedOperationException.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public void forAllBoxes(final Shapes.DoubleLineConsumer consumer) {
        for (final AABB box : boxes) {
            consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }

    /// Where the segment from-to first meets this shape placed at the block position, with the face it enters through;
    /// a start inside the shape hits there. Null when the segment misses the shape.
    public BlockHitResult clip(final Vec3 from, final Vec3 to, final BlockPos pos) {
        final Vec3 delta = to.subtract(from);
        BlockHitResult nearest = null;
        double nearestT = Double.MAX_VALUE;
        for (final AABB local : boxes) {
            final AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            // Minecraft's clip returns null for a near-zero-length segment and tests a point 0.001
            // of the way along it for the inside case; here the start itself is tested, so a
            // zero-length segment starting inside hits with EAST.
            if (box.contains(from)) {
                return new BlockHitResult(from, nearestFace(delta), pos, true);
            }
            double enter = Double.NEGATIVE_INFINITY;
            double exit = Double.POSITIVE_INFINITY;
            Direction face = null;
            boolean parallelOutside = false;
            final double[] start = {from.x, from.y, from.z};
            final double[] step = {delta.x, delta.y, delta.z};
            final double[] min = {box.minX, box.minY, box.minZ};
            final double[] max = {box.maxX, box.maxY, box.maxZ};
            final Direction[] lowFaces = {Direction.WEST, Direction.DOWN, Direction.NORTH};
            final Direction[] highFaces = {Direction.EAST, Direction.UP, Direction.SOUTH};
            for (int axis = 0; axis < 3; axis++) {
                if (step[axis] == 0.0) {
                    parallelOutside |= start[axis] <= min[axis] || start[axis] >= max[axis];
                    continue;
                }
                final double near = ((step[axis] > 0.0 ? min[axis] : max[axis]) - start[axis]) / step[axis];
                final double far = ((step[axis] > 0.0 ? max[axis] : min[axis]) - start[axis]) / step[axis];
                if (near > enter) {
                    enter = near;
                    face = step[axis] > 0.0 ? lowFaces[axis] : highFaces[axis];
                }
                exit = Math.min(exit, far);
            }
            if (!parallelOutside && face != null && enter <= exit && enter >= 0.0 && enter <= 1.0 && enter < nearestT) {
                nearestT = enter;
                nearest = new BlockHitResult(from.add(delta.scale(enter)), face, pos, false);
            }
        }
        return nearest;
    }

    /// The face a ray along the vector enters through: the one against its largest component.
    private static Direction nearestFace(final Vec3 delta) {
        final double x = Math.abs(delta.x);
        final double y = Math.abs(delta.y);
        final double z = Math.abs(delta.z);
        if (x >= y && x >= z) {
            return delta.x > 0.0 ? Direction.WEST : Direction.EAST;
        }
        if (y >= z) {
            return delta.y > 0.0 ? Direction.DOWN : Direction.UP;
        }
        return delta.z > 0.0 ? Direction.NORTH : Direction.SOUTH;
    }
}
