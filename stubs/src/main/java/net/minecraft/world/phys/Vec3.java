/*
 * Stand-in for Minecraft's Vec3 (plain stand-in of the host, see README).
 */
package net.minecraft.world.phys;

/**
 * Keeps only the vector arithmetic the host needs, each operation returning a new vector.
 */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public Vec3 add(final double dx, final double dy, final double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(final Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 scale(final double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public Vec3 multiply(final double factorX, final double factorY, final double factorZ) {
        return new Vec3(x * factorX, y * factorY, z * factorZ);
    }

    public Vec3 subtract(final Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double distanceToSqr(final Vec3 other) {
        final double dx = other.x - x;
        final double dy = other.y - y;
        final double dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 lerp(final Vec3 target, final double delta) {
        return new Vec3(x + (target.x - x) * delta, y + (target.y - y) * delta, z + (target.z - z) * delta);
    }

    @Override
    public boolean equals(final Object other) {
        // Components are compared with ==, so 0.0 equals -0.0 and a NaN component never matches,
        // while Minecraft compares with Double.compare.
        return other instanceof Vec3 vec && vec.x == x && vec.y == y && vec.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
