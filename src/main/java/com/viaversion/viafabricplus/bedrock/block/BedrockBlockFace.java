/*
 * Paired getter and setter for a block face's Bedrock culling rules and its Bedrock lighting.
 */
package com.viaversion.viafabricplus.bedrock.block;

import java.util.List;

import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockLighting;

/// Carries Bedrock culling rules and lighting for a block face.
public interface BedrockBlockFace {
    List<CustomBlockCulling.Rule> viaFabricPlusBedrock$cullingRules();

    void viaFabricPlusBedrock$cullingRules(List<CustomBlockCulling.Rule> rules);

    CustomBlockLighting viaFabricPlusBedrock$lighting();

    void viaFabricPlusBedrock$lighting(CustomBlockLighting lighting);
}
