/*
 * Stand-in for Minecraft's AbstractFurnaceMenu (plain stand-in of the host, see README): the ingredient, fuel and
 * result slots at Java's places, then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(final MenuType<?> type, final int containerId, final Inventory inventory) {
        super(type, containerId);
        addSlot(new Slot(0, 56, 17));
        addSlot(new Slot(1, 56, 53));
        addSlot(new Slot(2, 116, 35));
        addStandardInventorySlots(inventory, 8, 84);
    }
}
