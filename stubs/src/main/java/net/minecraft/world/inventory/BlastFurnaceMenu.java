/*
 * Stand-in for Minecraft's BlastFurnaceMenu (plain stand-in of the host, see README): the menu of a blast furnace.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class BlastFurnaceMenu extends AbstractFurnaceMenu {
    public BlastFurnaceMenu(final int containerId, final Inventory inventory) {
        super(MenuType.BLAST_FURNACE, containerId, inventory);
    }
}
