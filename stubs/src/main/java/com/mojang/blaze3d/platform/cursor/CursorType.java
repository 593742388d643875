/*
 * Stand-in for Minecraft's CursorType (plain stand-in of the host, see README): a mouse cursor shape, by name.
 */
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
}
