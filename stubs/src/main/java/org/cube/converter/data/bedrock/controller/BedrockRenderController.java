/*
 * Replacement of CubeConverter's BedrockRenderController (small working replacement, see README): one render
 * controller of a Bedrock resource pack, its Molang expressions kept as source text (true/false as 1/0).
 */
package org.cube.converter.data.bedrock.controller;

import java.util.List;
import java.util.Map;

/// @param geometryExpression the "geometry" expression
/// @param textureExpressions the "textures" expressions
/// @param materialsMap the "materials" entries, bone pattern to expression
/// @param geometries the "arrays" of geometries; textures and materials likewise
/// @param lightColorMultiplierExpression "light_color_multiplier", 1 when absent
public record BedrockRenderController(
        String identifier,
        String geometryExpression,
        List<String> textureExpressions,
        Map<String, String> materialsMap,
        List<Array> geometries,
        List<Array> textures,
        List<Array> materials,
        List<BoneVisibility> partVisibility,
        UvAnimation uvAnimation,
        boolean ignoreLighting,
        String lightColorMultiplierExpression
) {

    /// A named array ("Array.skins") of expressions.
    public record Array(String name, List<String> values) {
    }

    /// A part_visibility rule: bones matching the wildcard pattern are shown while the expression is non-zero.
    public record BoneVisibility(String pattern, String expression) {
    }

    /// The "uv_anim" offset and scale expressions, 0 and 1 when absent.
    public record UvAnimation(String offsetU, String offsetV, String scaleU, String scaleV) {
    }
}
