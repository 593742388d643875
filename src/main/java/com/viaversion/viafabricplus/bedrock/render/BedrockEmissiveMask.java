/*
 * Splits an ARGB texel into two opaque colours by its alpha. lit weights the RGB by alpha and
 * emission weights it by the complement of alpha, each rounding to the nearest value.
 */
package com.viaversion.viafabricplus.bedrock.render;

final class BedrockEmissiveMask {
    private BedrockEmissiveMask() {
    }

    /**
     * Only 0 maps to 0. For example, 0x80FF0000 gives lit 0xFF800000 and emission 0xFF7F0000.
     */
    static int lit(int argb) {
        return argb == 0 ? 0 : 0xFF000000 | weight(argb, argb >>> 24);
    }

    static int emission(int argb) {
        int rgb = weight(argb, 255 - (argb >>> 24));
        return rgb == 0 ? 0 : 0xFF000000 | rgb;
    }

    private static int weight(int argb, int alpha) {
        int r = (((argb >>> 16) & 0xFF) * alpha + 127) / 255;
        int g = (((argb >>> 8) & 0xFF) * alpha + 127) / 255;
        int b = ((argb & 0xFF) * alpha + 127) / 255;
        return (r << 16) | (g << 8) | b;
    }
}
