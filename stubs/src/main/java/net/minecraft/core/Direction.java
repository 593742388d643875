/*
 * Stand-in for Minecraft's Direction (plain stand-in of the host, see README): the six sides of a block, each along
 * an axis, pointing its positive or negative way.
 */
package net.minecraft.core;

public enum Direction {
    DOWN(Axis.Y, -1), UP(Axis.Y, 1), NORTH(Axis.Z, -1), SOUTH(Axis.Z, 1), WEST(Axis.X, -1), EAST(Axis.X, 1);

    private final Axis axis;
    private final int step;

    Direction(final Axis axis, final int step) {
        this.axis = axis;
        this.step = step;
    }

    public Axis getAxis() {
        return axis;
    }

    /// The index of the direction (down, up, north, south, west, east: 0-5).
    public int get3DDataValue() {
        return ordinal();
    }

    /// The yaw (degrees) of a horizontal direction: south 0, west 90, north 180, east 270; 0 for up and down.
    public float toYRot() {
        return switch (this) {
            case SOUTH, DOWN, UP -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
        };
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    /// Whether the direction points along its axis (up, south, east).
    public boolean isPositive() {
        return step > 0;
    }

    public int getStepX() {
        return axis == Axis.X ? step : 0;
    }

    public int getStepY() {
        return axis == Axis.Y ? step : 0;
    }

    public int getStepZ() {
        return axis == Axis.Z ? step : 0;
    }

    public enum Axis {
        X, Y, Z
    }
}
