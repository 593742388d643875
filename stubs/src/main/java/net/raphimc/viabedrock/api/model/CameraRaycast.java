/*
 * Replacement of extended ViaBedrock's CameraRaycast, written from the mod's calls: steps block by block from start to
 * end and returns where the segment first enters a block's camera box (liquids only when unlike the one it starts in).
 */
package net.raphimc.viabedrock.api.model;

import java.util.Objects;

public final class CameraRaycast {
    /// Most blocks one cast visits.
    private static final int MAX_STEPS = 1024;

    private CameraRaycast() {
    }

    public static Hit cast(final CameraPose.Vector start, final CameraPose.Vector end, final World world) {
        final double[] origin = {start.x(), start.y(), start.z()};
        final double[] delta = {end.x() - start.x(), end.y() - start.y(), end.z() - start.z()};
        final int[] cell = new int[3];
        final int[] step = new int[3];
        final double[] next = new double[3];
        final double[] unit = new double[3];
        int remaining = 0;
        for (int axis = 0; axis < 3; axis++) {
            if (!Double.isFinite(origin[axis]) || !Double.isFinite(delta[axis])) {
                return null;
            }
            cell[axis] = (int) Math.floor(origin[axis]);
            remaining += Math.abs((int) Math.floor(origin[axis] + delta[axis]) - cell[axis]);
            step[axis] = delta[axis] > 0.0 ? 1 : delta[axis] < 0.0 ? -1 : 0;
            unit[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : step[axis] / delta[axis];
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY
                    : ((step[axis] > 0 ? cell[axis] + 1 : cell[axis]) - origin[axis]) / delta[axis];
        }
        final Object startMaterial = liquidMaterial(world, cell[0], cell[1], cell[2]);

        for (int i = 0; i <= Math.min(remaining, MAX_STEPS); i++) {
            final double t = Math.min(
                    enter(world.base(cell[0], cell[1], cell[2]), cell, origin, delta, startMaterial),
                    enter(world.extra(cell[0], cell[1], cell[2]), cell, origin, delta, startMaterial)
            );
            if (t <= 1.0) {
                return new Hit(new CameraPose.Vector(
                        (float) (origin[0] + delta[0] * t), (float) (origin[1] + delta[1] * t), (float) (origin[2] + delta[2] * t)
                ));
            }
            final int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            cell[axis] += step[axis];
            next[axis] += unit[axis];
        }
        return null;
    }

    private static Object liquidMaterial(final World world, final int x, final int y, final int z) {
        final Block base = world.base(x, y, z);
        if (base != null && base.liquid()) {
            return base.material();
        }
        final Block extra = world.extra(x, y, z);
        return extra != null && extra.liquid() ? extra.material() : null;
    }

    /// The segment fraction (0..1) where it enters the block, or infinity when it does not.
    private static double enter(final Block block, final int[] cell, final double[] origin, final double[] delta, final Object startMaterial) {
        if (block == null || block.pick() == Pick.LIQUID && Objects.equals(block.material(), startMaterial)) {
            return Double.POSITIVE_INFINITY;
        }
        final Box box = block.camera() != null ? block.camera()
                : block.liquid() ? new Box(cell[0], cell[1], cell[2], cell[0] + 1, cell[1] + 1, cell[2] + 1) : null;
        if (box == null) {
            return Double.POSITIVE_INFINITY;
        }
        final double[] min = {box.minX(), box.minY(), box.minZ()};
        final double[] max = {box.maxX(), box.maxY(), box.maxZ()};
        double near = 0.0;
        double far = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0.0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return Double.POSITIVE_INFINITY;
                }
                continue;
            }
            final double a = (min[axis] - origin[axis]) / delta[axis];
            final double b = (max[axis] - origin[axis]) / delta[axis];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
            if (near > far) {
                return Double.POSITIVE_INFINITY;
            }
        }
        return near;
    }

    /// Where the segment hit.
    public record Hit(CameraPose.Vector position) {
    }

    /// A block as the camera sees it: a liquid's material, its camera and selection boxes (world space) and what
    /// stops the camera: ALWAYS its camera box, LIQUID only a liquid unlike the one the cast starts in.
    public record Block(Object material, boolean liquid, Box camera, Box selection, Pick pick) {
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    public enum Pick {
        ALWAYS,
        LIQUID
    }

    /// The blocks at a position: the block itself and a fluid it holds (e.g. a waterlogged block).
    public interface World {
        Block base(int x, int y, int z);

        Block extra(int x, int y, int z);
    }
}
