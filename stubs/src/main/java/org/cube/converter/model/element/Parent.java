/*
 * Replacement of CubeConverter's Parent (small working replacement, see README): one bone of a geometry, with its
 * parent bone's name (null for a top bone), pivot and rotation in Bedrock model coordinates (pixels, y up, degrees)
 * and its cubes by their index in the bone.
 */
package org.cube.converter.model.element;

import java.util.Map;

import org.cube.converter.util.element.Position3V;

public final class Parent {
    private final String name;
    private final String parent;
    private final Position3V pivot;
    private final Position3V rotation;
    private final Map<Integer, Cube> cubes;

    public Parent(final String name, final String parent, final Position3V pivot, final Position3V rotation, final Map<Integer, Cube> cubes) {
        this.name = name;
        this.parent = parent;
        this.pivot = pivot;
        this.rotation = rotation;
        this.cubes = Map.copyOf(cubes);
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public Position3V getPivot() {
        return pivot;
    }

    public Position3V getRotation() {
        return rotation;
    }

    public Map<Integer, Cube> getCubes() {
        return cubes;
    }
}
