/*
 * Gives Slot setters for its x and y fields through accessors; @Mutable removes the final
 * modifier, so slot positions can be moved after the slot is built.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSlotPosition;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface MixinBedrockCartographySlot extends IBedrockSlotPosition {
    @Override
    @Accessor("x")
    @Mutable
    void viaFabricPlusBedrock$setX(int x);

    @Override
    @Accessor("y")
    @Mutable
    void viaFabricPlusBedrock$setY(int y);
}
