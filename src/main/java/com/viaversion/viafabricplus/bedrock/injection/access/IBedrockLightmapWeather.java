/*
 * Read-only weather values: thunder level as a float and sky flash as an int.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockLightmapWeather {

    float viaFabricPlusBedrock$thunder();

    int viaFabricPlusBedrock$skyFlash();
}
