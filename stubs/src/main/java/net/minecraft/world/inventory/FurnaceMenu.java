/*
 * Stand-in for Minecraft's FurnaceMenu (plain stand-in of the host, see README): the menu of a furnace.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(final int containerId, final Inventory inventory) {
        super(MenuType.FURNACE, containerId, inventory);
    }
}
