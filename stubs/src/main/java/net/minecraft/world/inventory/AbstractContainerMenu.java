/*
 * Stand-in for Minecraft's AbstractContainerMenu (plain stand-in of the host, see README): a menu with its window id
 * and its slots.
 */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(final int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(final Slot slot) {
        slots.add(slot);
        return slot;
    }
}
