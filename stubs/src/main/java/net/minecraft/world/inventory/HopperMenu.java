/*
 * Stand-in for Minecraft's HopperMenu (plain stand-in of the host, see README): a row of five hopper slots, then the
 * player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(final int containerId, final Inventory inventory) {
        super(MenuType.HOPPER, containerId);
        for (int column = 0; column < 5; column++) {
            addSlot(new Slot(slots.size(), 44 + column * 18, 20));
        }
        addStandardInventorySlots(inventory, 8, 51);
    }
}
