/*
 * Looks up a fluid state at integer block coordinates; the result may be null, so callers must
 * check it.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

public interface IBedrockNativeFluidView {

    @Nullable FluidState bedrock$fluidState(int x, int y, int z);
}
