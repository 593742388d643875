/*
 * Decides when first-person items use the Java renderer, and picks a crossbow animation frame from
 * the projectiles it has loaded.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;

final class BedrockFirstPersonItemRendering {
    private BedrockFirstPersonItemRendering() {
    }

    /**
     * A filled map in either hand, or a crossbow as the item being used, selects the Java
     * renderer.
     */
    static boolean usesJavaRenderer(final ItemStack main, final ItemStack off, final ItemStack active) {
        return main.is(Items.FILLED_MAP)
            || off.is(Items.FILLED_MAP)
            || active.is(Items.CROSSBOW);
    }

    static int animationFrame(final ItemStack stack) {
        if (!stack.is(Items.CROSSBOW)) {
            return 0;
        }
        final ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        // A missing or empty component gives frame 0. If any firework rocket is loaded the frame
        // is 5, and other loaded ammunition gives 4.
        return projectiles == null || projectiles.isEmpty()
            ? 0
            : projectiles.contains(Items.FIREWORK_ROCKET) ? 5 : 4;
    }
}
