/*
 * Stand-in for Minecraft's AbstractContainerScreen (plain stand-in of the host, see README): a screen for a menu,
 * centred in the window at its image size. A click its widgets leave goes to the active slot under the pointer (a
 * slot's 16 by 16 square and a pixel around it): the primary button picks up (Shift moves the stack across), the
 * secondary one picks up half; a click outside the image drops. Each click is sent through the game mode. The
 * inventory key or Escape closes the menu (the server is told); a screen taking its place tells the menu it was
 * removed. Drawing draws the widgets, then the slots' items with their decorations and the carried stack at the
 * pointer.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    /// The slot under the pointer when the screen was last drawn.
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(final T menu, final Inventory playerInventory, final Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        extractContents(graphics, mouseX, mouseY, delta);
    }

    /// The active slots' items in the image, then the carried stack under the pointer.
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(leftPos, topPos);
            for (final Slot slot : menu.slots) {
                if (slot.isActive()) {
                    extractSlot(graphics, slot, mouseX, mouseY);
                }
            }
        } finally {
            graphics.pose().popMatrix();
        }
        final ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.item(carried, mouseX - 8, mouseY - 8);
            graphics.itemDecorations(font, carried, mouseX - 8, mouseY - 8, null);
        }
    }

    /// The slot's item and its decorations at the slot's place.
    protected void extractSlot(final GuiGraphicsExtractor graphics, final Slot slot, final int mouseX, final int mouseY) {
        final ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return;
        }
        graphics.item(stack, slot.x, slot.y);
        graphics.itemDecorations(font, stack, slot.x, slot.y, null);
    }

    /// The active slot under the point, or null.
    protected Slot getHoveredSlot(final double x, final double y) {
        for (final Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot, x, y)) {
                return slot;
            }
        }
        return null;
    }

    protected boolean isHovering(final Slot slot, final double x, final double y) {
        return isHovering(slot.x, slot.y, 16, 16, x, y);
    }

    /// Whether the point is on the area of the image (given from the image's corner) or a pixel around it.
    protected boolean isHovering(final int left, final int top, final int width, final int height, final double x, final double y) {
        final double imageX = x - leftPos;
        final double imageY = y - topPos;
        return imageX >= left - 1 && imageX < left + width + 1 && imageY >= top - 1 && imageY < top + height + 1;
    }

    protected boolean hasClickedOutside(final double x, final double y, final int left, final int top) {
        return x < left || y < top || x >= left + imageWidth || y >= top + imageHeight;
    }

    /// Sends the click on the slot (null with slot id -999: outside the menu).
    protected void slotClicked(final Slot slot, final int slotId, final int button, final ContainerInput input) {
        if (minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleContainerInput(menu.containerId, slot == null ? slotId : slot.index, button, input,
                    minecraft.player);
        }
    }

    /**
     * No double-click collecting, dragging across slots or middle-click cloning, all of which
     * Minecraft's screen does.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        final int button = switch (event.button()) {
            case 1 -> 0;
            case 3 -> 1;
            default -> -1;
        };
        if (button < 0) {
            return false;
        }
        final Slot slot = getHoveredSlot(event.x(), event.y());
        if (slot != null) {
            slotClicked(slot, slot.index, button, event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            return true;
        }
        if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) {
            slotClicked(null, -999, button, ContainerInput.PICKUP);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    /// Closes the menu: the server is told and no menu is open afterwards.
    @Override
    public void onClose() {
        if (minecraft.player != null && minecraft.player.containerMenu == menu) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
