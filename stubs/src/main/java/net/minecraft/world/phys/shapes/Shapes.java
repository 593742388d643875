/*
 * Stand-in for Minecraft's Shapes (plain stand-in of the host, see README).
 */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Shapes are plain box lists here: or only concatenates the boxes, where Minecraft joins the
 * shapes into one merged union.
 */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
        // AABB swaps inverted bounds here, while Minecraft's box throws IllegalArgumentException
        // when a min exceeds its max.
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public static VoxelShape create(final AABB box) {
        return box.minX < box.maxX && box.minY < box.maxY && box.minZ < box.maxZ ? new VoxelShape(List.of(box)) : EMPTY;
    }

    public static VoxelShape or(final VoxelShape first, final VoxelShape second) {
        final List<AABB> boxes = new ArrayList<>(first.boxes);
        boxes.addAll(second.boxes);
        return new VoxelShape(boxes);
    }

    /// Two shapes are equal when they hold the same boxes.
    public static boolean equal(final VoxelShape first, final VoxelShape second) {
        return new HashSet<>(first.boxes).equals(new HashSet<>(second.boxes));
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
