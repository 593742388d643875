/*
 * Replacement of CubeConverter's Cube (small working replacement, see README): one cube of a geometry bone, in
 * Bedrock model coordinates (pixels, y up): its lower corner (origin), size, rotation in degrees about its pivot,
 * inflate, mirror flag and face UVs.
 */
package org.cube.converter.model.element;

import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

public final class Cube {
    private final Position3V origin;
    private final Position3V size;
    private final Position3V pivot;
    private final Position3V rotation;
    private final float inflate;
    private final boolean mirror;
    private final UVMap uvMap;

    public Cube(final Position3V origin, final Position3V size, final Position3V pivot, final Position3V rotation,
                final float inflate, final boolean mirror, final UVMap uvMap) {
        this.origin = origin;
        this.size = size;
        this.pivot = pivot;
        this.rotation = rotation;
        this.inflate = inflate;
        this.mirror = mirror;
        this.uvMap = uvMap;
    }

    public Position3V getOrigin() {
        return origin;
    }

    public Position3V getSize() {
        return size;
    }

    public Position3V getPivot() {
        return pivot;
    }

    public Position3V getRotation() {
        return rotation;
    }

    public float getInflate() {
        return inflate;
    }

    public boolean isMirror() {
        return mirror;
    }

    public UVMap getUvMap() {
        return uvMap;
    }
}
