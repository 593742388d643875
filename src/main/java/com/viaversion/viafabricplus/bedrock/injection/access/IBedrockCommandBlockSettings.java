/*
 * Read-only access to a command block's tick delay and its first-tick execution flag.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockCommandBlockSettings {

    int viaFabricPlusBedrock$tickDelay();

    boolean viaFabricPlusBedrock$executeOnFirstTick();
}
