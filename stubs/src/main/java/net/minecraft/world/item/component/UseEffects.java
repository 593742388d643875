/*
 * Stand-in for Minecraft's UseEffects (plain stand-in of the host, see README): how using an item slows movement.
 */
package net.minecraft.world.item.component;

public record UseEffects(float speedMultiplier) {
    public static final UseEffects DEFAULT = new UseEffects(0.2F);
}
