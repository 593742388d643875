/*
 * Stand-in for Minecraft's ChestMenu (plain stand-in of the host, see README): rows of nine container slots at Java's
 * places, then the player's inventory below them.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int containerRows;

    public ChestMenu(final MenuType<?> type, final int containerId, final Inventory inventory, final int rows) {
        super(type, containerId);
        if (rows < 1 || rows > 6) {
            throw new IllegalArgumentException("A chest has 1 to 6 rows, not " + rows);
        }
        this.containerRows = rows;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(slots.size(), 8 + column * 18, 18 + row * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 103 + (rows - 4) * 18);
    }

    public static ChestMenu threeRows(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, 3);
    }

    public static ChestMenu sixRows(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x6, containerId, inventory, 6);
    }

    public int getRowCount() {
        return containerRows;
    }
}
