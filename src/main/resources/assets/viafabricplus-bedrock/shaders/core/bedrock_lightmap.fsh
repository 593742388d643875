#version 330

// Fragment stage of the Bedrock lightmap (BedrockLightmapRenderer), drawn over the game's 16 x 16 lightmap with the
// game's screen quad vertex shader: x is the block light level, y the sky light level. BedrockLightmapInfo holds
// what BedrockLightmapParameters.write puts there: the sunrise colour (alpha: how strongly it tints the sky light),
// the brightness of the 16 light levels, the sky factor, gamma, the darkness pulse and night vision, and whether the
// sky is neutral (a lightning flash lights it fully and untinted).

layout(std140) uniform BedrockLightmapInfo {
    vec4 SkyColor;
    vec4 Levels[4];
    vec4 Factors;
    vec4 Flags;
};

in vec2 texCoord;

out vec4 fragColor;

float brightness(int level) {
    return Levels[level / 4][level % 4];
}

void main() {
    int blockLevel = clamp(int(floor(texCoord.x * 16.0)), 0, 15);
    int skyLevel = clamp(int(floor(texCoord.y * 16.0)), 0, 15);
    float skyFactor = Factors.x;
    float gamma = Factors.y;
    float darknessPulse = Factors.z;
    float nightVision = Factors.w;
    bool neutralSky = Flags.x > 0.5;

    vec3 sky = vec3(brightness(skyLevel));
    if (!neutralSky) {
        sky *= skyFactor;
        sky *= mix(vec3(1.0), SkyColor.rgb, SkyColor.a);
    }
    vec3 color = max(sky, vec3(brightness(blockLevel)));

    // Night vision brightens towards the colour whose brightest channel is full.
    float peak = max(color.r, max(color.g, color.b));
    if (peak > 0.0) {
        color = mix(color, color / peak, nightVision);
    }

    color = clamp(color - vec3(darknessPulse), 0.0, 1.0);

    // Gamma lifts the dark end the way the brightness option does.
    vec3 inverse = 1.0 - color;
    vec3 lifted = 1.0 - inverse * inverse * inverse * inverse;
    color = clamp(mix(color, lifted, gamma), 0.0, 1.0);

    fragColor = vec4(color, 1.0);
}
