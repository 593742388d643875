#version 330

// Fragment stage of the Bedrock particle materials (BedrockParticleRenderTypes): particles_opaque (no define),
// particles_alpha (ALPHA_TEST), particles_blend (TRANSLUCENT) and particles_add (TRANSLUCENT and OIT_ADDITIVE).
// It pairs with the game's particle vertex shader, which hands over the texture coordinate, the vertex colour
// (particle tint with the light already applied) and the two fog distances; the uniform blocks are the game's own.

#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
#if defined(TRANSLUCENT)
    // Coverage comes from alpha; the pipeline's blend (or the order-independent passes) mixes it in.
    // A fully clear texel adds nothing, so it is dropped.
    if (color.a <= 0.0) {
        discard;
    }
#elif defined(ALPHA_TEST)
    // Alpha-tested particles are cut out at half coverage and drawn solid.
    if (color.a < 0.5) {
        discard;
    }
    color.a = 1.0;
#else
    // Opaque particles ignore the texture's alpha.
    color.a = 1.0;
#endif
#ifdef OIT_ADDITIVE
    // Additive light fades out with distance instead of taking on the fog colour, which would brighten the fog.
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance,
                          FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd,
                          vec4(0.0, 0.0, 0.0, FogColor.a));
#else
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance,
                          FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd,
                          FogColor);
#endif
}
