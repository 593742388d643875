/*
 * Stand-in for Minecraft's CursorTypes (plain stand-in of the host, see README): the cursor shapes used.
 */
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType ARROW = new CursorType("arrow");
    public static final CursorType IBEAM = new CursorType("ibeam");

    private CursorTypes() {
    }
}
