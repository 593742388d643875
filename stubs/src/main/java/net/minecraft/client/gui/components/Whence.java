/*
 * Stand-in for Minecraft's Whence (plain stand-in of the host, see README): what a cursor move counts from: the start,
 * the cursor or the end of the text.
 */
package net.minecraft.client.gui.components;

public enum Whence {
    ABSOLUTE, RELATIVE, END
}
