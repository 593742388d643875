/*
 * Stand-in for Minecraft's Camera (plain stand-in of the host, see README): a mixin target; the host renders nothing.
 */
package net.minecraft.client;

public class Camera {
}
