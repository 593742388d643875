/*
 * Stand-in for Minecraft's Cursor3D (plain stand-in of the host, see README): walks the cells of a box (bounds
 * included), x fastest, then z, then y; each cell's type is how many of its coordinates lie on the box's bounds
 * (0 inside, 1 on a face, 2 on an edge, 3 a corner).
 */
package net.minecraft.core;

public class Cursor3D {
    private final int originX;
    private final int originY;
    private final int originZ;
    private final int width;
    private final int height;
    private final int depth;
    private final int end;
    private int index;
    private int x;
    private int y;
    private int z;

    public Cursor3D(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
        originX = minX;
        originY = minY;
        originZ = minZ;
        width = maxX - minX + 1;
        height = maxY - minY + 1;
        depth = maxZ - minZ + 1;
        end = width * height * depth;
    }

    /// Moves to the next cell; false once every cell was visited.
    public boolean advance() {
        if (index == end) {
            return false;
        }
        x = index % width;
        final int rest = index / width;
        z = rest % depth;
        y = rest / depth;
        index++;
        return true;
    }

    public int nextX() {
        return originX + x;
    }

    public int nextY() {
        return originY + y;
    }

    public int nextZ() {
        return originZ + z;
    }

    public int getNextType() {
        int type = 0;
        if (x == 0 || x == width - 1) {
            type++;
        }
        if (y == 0 || y == height - 1) {
            type++;
        }
        if (z == 0 || z == depth - 1) {
            type++;
        }
        return type;
    }
}
