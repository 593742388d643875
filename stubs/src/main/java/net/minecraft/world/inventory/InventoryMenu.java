/*
 * Stand-in for Minecraft's InventoryMenu (plain stand-in of the host, see README): the player's own menu, window 0,
 * open whenever no other menu is; it holds the player's inventory slots.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(final Inventory inventory) {
        super(0);
        // Unlike Minecraft, no crafting, armour or offhand slots come first.
        addStandardInventorySlots(inventory, 8, 84);
    }
}
