#version 330

// Fragment stage of the Bedrock cloud variants (BedrockCloudPipelines), paired with bedrock_clouds.vsh. Clouds fade
// out towards the cloud distance as the game's do, and on the way take on the fog colour, as Bedrock's clouds blend
// into its sky fog.

#moj_import <minecraft:fog.glsl>

in float vertexDistance;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float fog = linear_fog_value(vertexDistance, 0.0, FogCloudsEnd);
    vec4 color = vertexColor;
    color.rgb = mix(color.rgb, FogColor.rgb, fog);
    color.a *= 1.0 - fog;
    fragColor = color;
}
