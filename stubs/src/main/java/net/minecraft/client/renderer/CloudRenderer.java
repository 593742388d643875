/*
 * Stand-in for Minecraft's CloudRenderer (plain stand-in of the host, see README): draws nothing; it exists for the
 * mod's cloud pipeline mixin.
 */
package net.minecraft.client.renderer;

public class CloudRenderer {
}
