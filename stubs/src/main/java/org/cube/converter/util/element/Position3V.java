/*
 * Replacement of CubeConverter's Position3V (small working replacement, see README): a three-component vector,
 * such as a cube's size or a bone's pivot.
 */
package org.cube.converter.util.element;

public record Position3V(float x, float y, float z) {
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
