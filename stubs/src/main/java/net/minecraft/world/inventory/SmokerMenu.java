/*
 * Stand-in for Minecraft's SmokerMenu (plain stand-in of the host, see README): the menu of a smoker.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class SmokerMenu extends AbstractFurnaceMenu {
    public SmokerMenu(final int containerId, final Inventory inventory) {
        super(MenuType.SMOKER, containerId, inventory);
    }
}
