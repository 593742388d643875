/*
 * Stand-in for Minecraft's ShulkerBoxMenu (plain stand-in of the host, see README): three rows of nine box slots, then
 * the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(final int containerId, final Inventory inventory) {
        super(MenuType.SHULKER_BOX, containerId);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(slots.size(), 8 + column * 18, 18 + row * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }
}
