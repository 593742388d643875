/*
 * Stand-in for Minecraft's NarratedElementType (plain stand-in of the host, see README): what part of an element a
 * narration tells.
 */
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
