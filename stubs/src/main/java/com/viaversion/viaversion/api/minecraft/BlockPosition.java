/*
 * Stand-in for ViaVersion's BlockPosition (small working replacement, see README): a block position.
 */
package com.viaversion.viaversion.api.minecraft;

public record BlockPosition(int x, int y, int z) {
}
