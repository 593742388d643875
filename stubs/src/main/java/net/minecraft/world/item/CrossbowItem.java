/*
 * Stand-in for Minecraft's CrossbowItem (plain stand-in of the host, see README): a crossbow: used by charging it
 * (25 ticks), charged while it holds projectiles.
 */
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    private static final int CHARGE_TICKS = 25;

    public static boolean isCharged(final ItemStack stack) {
        final ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }

    @Override
    public ItemUseAnimation getUseAnimation(final ItemStack stack) {
        return ItemUseAnimation.CROSSBOW;
    }

    @Override
    public int getUseDuration(final ItemStack stack, final LivingEntity entity) {
        // A fixed charge time; Minecraft shortens it for Quick Charge.
        return CHARGE_TICKS + 3;
    }
}
