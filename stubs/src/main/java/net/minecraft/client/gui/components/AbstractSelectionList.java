/*
 * Stand-in for Minecraft's AbstractSelectionList (plain stand-in of the host, see README): a scrolling column of rows
 * of one height, centred in the list and getRowWidth() wide. A click on a row gives it the focus and selects it before
 * the row takes the click; the up and down arrows move the focus, other keys go to the focused row. Drawing shows the
 * rows in view.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A scrolling list of equal-height rows, with the row strip centred in the list. A row's bounds
 * are set by position() just before the row is drawn or clicked, so they are where it was last
 * drawn or clicked. Focusing a non-null row also selects it, and removing or clearing rows drops
 * any selection or focus on them.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    private static final int PADDING = 4;
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private E focused;

    protected AbstractSelectionList(final Minecraft minecraft, final int width, final int height, final int y, final int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public final List<E> children() {
        return children;
    }

    protected int addEntry(final E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected boolean removeEntry(final E entry) {
        final boolean removed = children.remove(entry);
        if (entry == selected) {
            selected = null;
        }
        if (entry == focused) {
            focused = null;
        }
        setScrollAmount(scrollAmount);
        return removed;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
        focused = null;
        scrollAmount = 0;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(final E entry) {
        selected = entry;
    }

    public E getFocused() {
        return focused;
    }

    /// Gives the row the focus; the focused row is also the selected one.
    public void setFocused(final E entry) {
        focused = entry;
        if (entry != null) {
            setSelected(entry);
        }
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(final double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
    }

    public int maxScrollAmount() {
        return Math.max(0, children.size() * itemHeight + PADDING * 2 - height);
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    public int getRowTop(final int index) {
        return getY() + PADDING - (int) scrollAmount + index * itemHeight;
    }

    public int getRowBottom(final int index) {
        return getRowTop(index) + itemHeight;
    }

    /// The row under the point, or null.
    public E getEntryAtPosition(final double mouseX, final double mouseY) {
        if (mouseX < getRowLeft() || mouseX >= getRowRight() || mouseY < getY() || mouseY >= getBottom()) {
            return null;
        }
        final int index = (int) Math.floor((mouseY - getY() - PADDING + scrollAmount) / itemHeight);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    /**
     * This stub focuses and selects the row before the row sees the click, reports the click as
     * taken whatever the row's mouseClicked returns, and checks no button. In Minecraft the row is
     * focused only when its own mouseClicked returns true.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!isActive() || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        final E entry = getEntryAtPosition(event.x(), event.y());
        if (entry == null) {
            return false;
        }
        position(entry, children.indexOf(entry));
        setFocused(entry);
        entry.mouseClicked(event, doubleClick);
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.key() == 81 || event.key() == 82) {
            if (children.isEmpty()) {
                return false;
            }
            final int current = focused == null ? -1 : children.indexOf(focused);
            final int next = Math.max(0, Math.min(children.size() - 1, current + (event.key() == 81 ? 1 : -1)));
            setFocused(children.get(next));
            final int top = next * itemHeight;
            if (top < scrollAmount) {
                setScrollAmount(top);
            } else if (top + itemHeight + PADDING * 2 > scrollAmount + height) {
                setScrollAmount(top + itemHeight + PADDING * 2 - height);
            }
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        if (!visible) {
            return;
        }
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        for (int index = 0; index < children.size(); index++) {
            if (getRowBottom(index) < getY() || getRowTop(index) > getBottom()) {
                continue;
            }
            final E entry = children.get(index);
            position(entry, index);
            entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), delta);
        }
        graphics.disableScissor();
    }

    private void position(final E entry, final int index) {
        entry.setBounds(getRowLeft(), getRowTop(index), getRowWidth(), itemHeight);
    }

    /// A row of the list; it knows where the list last placed it.
    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;
        private int width;
        private int height;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
            return false;
        }

        public boolean keyPressed(final KeyEvent event) {
            return false;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isMouseOver(final double mouseX, final double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        void setBounds(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
