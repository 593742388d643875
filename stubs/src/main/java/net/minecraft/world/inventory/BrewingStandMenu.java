/*
 * Stand-in for Minecraft's BrewingStandMenu (plain stand-in of the host, see README): the three bottle slots, the
 * ingredient and the fuel slot at Java's places, then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class BrewingStandMenu extends AbstractContainerMenu {
    public BrewingStandMenu(final int containerId, final Inventory inventory) {
        super(MenuType.BREWING_STAND, containerId);
        addSlot(new Slot(0, 56, 51));
        addSlot(new Slot(1, 79, 58));
        addSlot(new Slot(2, 102, 51));
        addSlot(new Slot(3, 79, 17));
        addSlot(new Slot(4, 17, 17));
        addStandardInventorySlots(inventory, 8, 84);
    }
}
