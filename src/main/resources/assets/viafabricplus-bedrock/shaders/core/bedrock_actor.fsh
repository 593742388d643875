#version 330

// Fragment stage of the Bedrock actor materials (BedrockActorRenderTypes), paired with bedrock_actor.vsh.
// Without USE_EMISSIVE the texture is alpha tested at 0.5 (entity_alphatest). With USE_EMISSIVE the texture's alpha
// is how much of a texel is lit: the rest glows at full brightness and the surface is drawn opaque (as
// BedrockEmissiveMask splits it for shader packs). GUI_PORTRAIT draws without fog and keeps alpha for the GUI's blend.
// ColorModulator carries the material's light colour multiplier, which scales the lit colour.

#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec4 vertexColor;
in vec4 lightColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 texel = texture(Sampler0, texCoord0);
#ifdef USE_EMISSIVE
    if (texel == vec4(0.0)) {
        discard;
    }
    vec4 color = vec4(texel.rgb, 1.0) * vertexColor;
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    // Only the lit share takes the light and the material's light multiplier.
    color.rgb *= lightColor.rgb * ColorModulator.rgb * texel.a + vec3(1.0 - texel.a);
    color.a *= ColorModulator.a;
#else
    if (texel.a < 0.5) {
        discard;
    }
    vec4 color = texel * vertexColor * ColorModulator;
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    color *= lightColor;
#endif
#ifdef GUI_PORTRAIT
    fragColor = color;
#else
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance,
                          FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd,
                          FogColor);
#endif
}
