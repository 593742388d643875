/*
 * Stand-in for Minecraft's EntityDimensions (plain stand-in of the host, see README): an entity's size.
 */
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {

    public static EntityDimensions scalable(final float width, final float height) {
        return new EntityDimensions(width, height, height * 0.85F);
    }

    public EntityDimensions withEyeHeight(final float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight);
    }
}
