/*
 * Stand-in for Minecraft's AbstractContainerMenu (plain stand-in of the host, see README): a menu with its window id,
 * its type (null when made without one), its slots, the stack carried on the cursor and the state id the server
 * numbers its contents with. Closing it (removed) drops what the cursor carried.
 */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(final int containerId) {
        this(null, containerId);
    }

    protected AbstractContainerMenu(final MenuType<?> menuType, final int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected Slot addSlot(final Slot slot) {
        slots.add(slot);
        return slot;
    }

    /// The player's 27 inventory slots (three rows from the top) then the 9 hotbar slots (at the hotbar's top).
    protected void addStandardInventorySlots(final Inventory inventory, final int left, final int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(slots.size(), left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(slots.size(), left + column * 18, top + 58));
        }
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(final ItemStack carried) {
        this.carried = carried;
    }

    public int getStateId() {
        return stateId;
    }

    /// The server's whole contents: every slot's stack in order, the carried stack and the state id.
    public void initializeContents(final int stateId, final List<ItemStack> items, final ItemStack carried) {
        // Extra items are ignored here; Minecraft throws on them.
        for (int index = 0; index < items.size() && index < slots.size(); index++) {
            slots.get(index).set(items.get(index));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    /// The menu closes for the player: the cursor no longer carries anything.
    public void removed(final Player player) {
        // Cleared for any player here; Minecraft clears it only on the server, handing the stack
        // back.
        carried = ItemStack.EMPTY;
    }
}
