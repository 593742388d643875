/*
 * Stand-in for Minecraft's Tutorial (plain stand-in of the host, see README): a mixin target; the host shows no
 * tutorial.
 */
package net.minecraft.client.tutorial;

/**
 * Has no members here, unlike Minecraft's tutorial.
 */
public class Tutorial {
}
