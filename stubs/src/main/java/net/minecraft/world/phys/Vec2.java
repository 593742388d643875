/*
 * Stand-in for Minecraft's Vec2 (plain stand-in of the host, see README).
 */
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 scale(final float factor) {
        return new Vec2(x * factor, y * factor);
    }

    /// The unit vector along this one, or zero for a (near) zero vector.
    public Vec2 normalized() {
        final float length = (float) Math.sqrt(x * x + y * y);
        return length < 1.0E-4F ? ZERO : new Vec2(x / length, y / length);
    }
}
