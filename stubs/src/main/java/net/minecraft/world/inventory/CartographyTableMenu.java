/*
 * Stand-in for Minecraft's CartographyTableMenu (plain stand-in of the host, see README): the map, the additional item
 * and the result slot at Java's places, then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class CartographyTableMenu extends AbstractContainerMenu {
    public CartographyTableMenu(final int containerId, final Inventory inventory) {
        super(containerId);
        addSlot(new Slot(0, 15, 15));
        addSlot(new Slot(1, 15, 52));
        addSlot(new Slot(2, 145, 39));
        // Hotbar before rows here, unlike Minecraft.
        for (int i = 0; i < Inventory.SIZE; i++) {
            addSlot(new Slot(3 + i, 8 + i % 9 * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18));
        }
    }
}
