/*
 * Stand-in for Iris's AlphaTest (plain stand-in, see README): a program's alpha test, a reference the alpha must
 * exceed, written out as GLSL that discards the fragment otherwise.
 */
package net.irisshaders.iris.gl.blending;

public record AlphaTest(float reference) {
    /// GLSL at the indentation that discards the fragment unless the alpha expression exceeds the reference; the colour
    /// target is the output the test guards.
    public String toExpression(final String currentAlpha, final String colorTarget, final String indent) {
        return indent + "if (!(" + currentAlpha + " > " + reference + ")) {\n"
                + indent + "    discard; // " + colorTarget + "\n"
                + indent + "}";
    }
}
