/*
 * Replacement of CubeConverter's Direction (small working replacement, see README): the six faces of a cube, named
 * as Bedrock geometry names them (north, east, south, west, up, down).
 */
package org.cube.converter.util.element;

public enum Direction {
    NORTH, EAST, SOUTH, WEST, UP, DOWN
}
