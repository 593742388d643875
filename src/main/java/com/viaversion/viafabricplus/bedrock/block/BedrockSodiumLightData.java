package com.viaversion.viafabricplus.bedrock.block;

/// Per-vertex brightness and light values held by Sodium's light data.
public interface BedrockSodiumLightData {
    float[] viaFabricPlusBedrock$brightness();

    int[] viaFabricPlusBedrock$light();
}
