/*
 * Stand-in for Minecraft's LiquidBlock (plain stand-in of the host, see README).
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public class LiquidBlock extends Block {

    public LiquidBlock(final Fluid fluid) {
        super(Shapes.empty(), new FluidState(fluid));
    }
}
