/*
 * Stand-in for Minecraft's DispenserMenu (plain stand-in of the host, see README): a three by three grid of slots (a
 * dispenser's or a dropper's), then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(final int containerId, final Inventory inventory) {
        super(MenuType.GENERIC_3x3, containerId);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                addSlot(new Slot(slots.size(), 62 + column * 18, 17 + row * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }
}
