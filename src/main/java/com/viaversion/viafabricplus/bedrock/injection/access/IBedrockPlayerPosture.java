/*
 * Returns the ViaBedrock PlayerPosture of the implementing object.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.raphimc.viabedrock.api.model.PlayerPosture;

public interface IBedrockPlayerPosture {

    PlayerPosture viaFabricPlusBedrock$posture();
}
