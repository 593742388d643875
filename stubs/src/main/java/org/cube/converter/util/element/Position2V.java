/*
 * Replacement of CubeConverter's Position2V (small working replacement, see README): a two-component vector, such as
 * a geometry's texture size.
 */
package org.cube.converter.util.element;

public record Position2V(float x, float y) {
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
