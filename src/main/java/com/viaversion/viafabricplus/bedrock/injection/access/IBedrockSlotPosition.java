/*
 * Setters that overwrite a slot's x and y positions independently of each other.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockSlotPosition {

    void viaFabricPlusBedrock$setX(int x);

    void viaFabricPlusBedrock$setY(int y);
}
