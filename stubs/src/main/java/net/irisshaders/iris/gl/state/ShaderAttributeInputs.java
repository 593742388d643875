/*
 * Stand-in for Iris's ShaderAttributeInputs (plain stand-in, see README): which vertex inputs a program has; the mod
 * reads whether it has texture coordinates.
 */
package net.irisshaders.iris.gl.state;

public final class ShaderAttributeInputs {
    private final boolean tex;

    public ShaderAttributeInputs(final boolean tex) {
        this.tex = tex;
    }

    public boolean hasTex() {
        return tex;
    }
}
