package com.viaversion.viafabricplus.bedrock.block;

import net.raphimc.viabedrock.api.model.CustomBlockLighting;

/// Custom-block lighting material attached to a Sodium quad.
public interface BedrockSodiumQuad {
    CustomBlockLighting viaFabricPlusBedrock$lighting();

    void viaFabricPlusBedrock$lighting(CustomBlockLighting lighting);

    /**
     * Same int-int-to-float shape as BedrockTerrainLighting.Positions.
     */
    float posByIndex(int index, int axis);
}
