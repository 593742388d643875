#version 330

// Vertex stage of the Bedrock actor materials (BedrockActorRenderTypes): entity vertices (position, colour, texture,
// overlay and light coordinates, normal) with the game's entity uniform blocks, Sampler1 (overlay) and Sampler2
// (lightmap). Defines: IGNORE_LIGHTING (full bright, no shading), NETHER_LIGHTING (the game's light directions, which
// it sets up for the nether, instead of Bedrock's fixed overhead light), USE_EMISSIVE and GUI_PORTRAIT (fragment only).
// The texture matrix always applies: it carries the material's UV animation (MixinBedrockActorRenderType).

#moj_import <minecraft:light.glsl>
#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

out float sphericalVertexDistance;
out float cylindricalVertexDistance;
out vec4 vertexColor;
out vec4 lightColor;
out vec4 overlayColor;
out vec2 texCoord0;

// Bedrock's actor shading: brightest from above, a little darker on the x sides than on the z sides.
float bedrock_shade(vec3 normal) {
    vec3 n = normalize(normal);
    float ambient = 0.45;
    return (1.0 + n.y) * 0.5 * (1.0 - ambient) + n.x * n.x * -0.1 + n.z * n.z * 0.1 + ambient;
}

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);

    sphericalVertexDistance = fog_spherical_distance(Position);
    cylindricalVertexDistance = fog_cylindrical_distance(Position);

    vertexColor = Color;
#if defined(IGNORE_LIGHTING)
    lightColor = vec4(1.0);
#elif defined(NETHER_LIGHTING)
    lightColor = minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, vec4(1.0)) * texelFetch(Sampler2, UV2 / 16, 0);
#else
    lightColor = vec4(vec3(bedrock_shade(Normal)), 1.0) * texelFetch(Sampler2, UV2 / 16, 0);
#endif
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
}
