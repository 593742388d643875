/*
 * Stand-in for Minecraft's WorldBorder (plain stand-in of the host, see README): a square border around the origin.
 */
package net.minecraft.world.level.border;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    /**
     * The border here is fixed at this size and always centred on the origin, unlike Minecraft's,
     * whose size and centre can change.
     */
    private final double size = 5.9999968E7;

    public boolean isInsideCloseToBorder(final Entity entity, final AABB bounds) {
        final double half = size / 2.0;
        return Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX)) > half - 32.0
                || Math.max(Math.abs(bounds.minZ), Math.abs(bounds.maxZ)) > half - 32.0;
    }

    public VoxelShape getCollisionShape() {
        final double half = size / 2.0;
        return Shapes.or(
                Shapes.or(Shapes.box(-half - 1.0, -1.0E7, -half - 1.0, -half, 1.0E7, half + 1.0),
                        Shapes.box(half, -1.0E7, -half - 1.0, half + 1.0, 1.0E7, half + 1.0)),
                Shapes.or(Shapes.box(-half, -1.0E7, -half - 1.0, half, 1.0E7, -half),
                        Shapes.box(-half, -1.0E7, half, half, 1.0E7, half + 1.0)));
    }
}
