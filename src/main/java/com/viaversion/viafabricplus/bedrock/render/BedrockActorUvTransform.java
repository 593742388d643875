/*
 * Immutable UV offset and scale, applied on top of a texture matrix.
 */
package com.viaversion.viafabricplus.bedrock.render;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public record BedrockActorUvTransform(float offsetU, float offsetV, float scaleU, float scaleV) {

    public static final BedrockActorUvTransform IDENTITY = new BedrockActorUvTransform(0, 0, 1, 1);

    /**
     * Returns translation times scale times the given matrix in a new Matrix4f, so coordinates are
     * scaled before they are offset; with scale 2 and offset 0.1, a coordinate of 0.5 becomes 1.1.
     */
    public Matrix4f apply(final Matrix4fc texture) {
        return new Matrix4f().translation(offsetU, offsetV, 0).scale(scaleU, scaleV, 1).mul(texture);
    }
}
