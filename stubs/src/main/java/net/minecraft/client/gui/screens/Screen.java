/*
 * Stand-in for Minecraft's Screen (plain stand-in of the host, see README): a titled screen with children. The host's
 * clicks and keys go to its children: a click to the topmost child under the pointer that takes it (which then has the
 * focus and, for the primary button, is dragged until the release), Escape closes the screen, other keys and typed
 * characters go to the focused child; a key the focused child leaves moves the focus: Tab (Shift+Tab back) to the next
 * child that takes it in the order added, an arrow to the nearest one that way. A scroll goes to the topmost child
 * under the pointer that takes it, a pointer move tells every widget whether it is under the pointer. Drawing draws the
 * renderable widgets in the order they were added; the background is a dark veil.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;

public class Screen implements ContainerEventHandler {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final List<Object> children = new ArrayList<>();
    private final List<Object> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        init(width, height);
    }

    /// Lays the screen out anew at the size.
    public void init(final int width, final int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    /// The window's GUI size changed.
    public void resize(final int width, final int height) {
        init(width, height);
    }

    protected void init() {
    }

    /// Drops every widget and the focus and lays the screen out anew.
    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        setFocused(null);
        init();
    }

    /// The screen is no longer shown (another took its place or none did).
    public void removed() {
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /// A frame: the background, then the screen.
    public void extractRenderStateWithTooltipAndSubtitles(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                                          final float delta) {
        extractBackground(graphics, mouseX, mouseY, delta);
        extractRenderState(graphics, mouseX, mouseY, delta);
    }

    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        extractTransparentBackground(graphics);
    }

    /// A dark veil over the whole screen.
    public void extractTransparentBackground(final GuiGraphicsExtractor graphics) {
        // A flat fill in this stub, where Minecraft fills a gradient from this colour to a darker
        // one at the bottom.
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    /// Draws the renderable widgets, in the order they were added.
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        for (final Object renderable : List.copyOf(renderables)) {
            if (renderable instanceof final AbstractWidget widget) {
                widget.extractRenderState(graphics, mouseX, mouseY, delta);
            }
        }
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    protected <T> T addRenderableWidget(final T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    /// A child that takes input and focus but that the screen does not draw.
    protected <T extends GuiEventListener> T addWidget(final T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(final Object widget) {
        children.remove(widget);
        renderables.remove(widget);
        if (widget == focused) {
            setFocused(null);
        }
    }

    public List<Object> children() {
        return children;
    }

    private List<GuiEventListener> listeners() {
        final List<GuiEventListener> listeners = new ArrayList<>();
        for (final Object child : children) {
            if (child instanceof final GuiEventListener listener) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /// Moves the focus to the listener (none for null), telling the one losing it and the one gaining it.
    @Override
    public void setFocused(final GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    /// The screen itself always has the focus while shown.
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public void setFocused(final boolean focused) {
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(final boolean dragging) {
        this.dragging = dragging;
    }

    protected void clearFocus() {
        setFocused(null);
    }

    /// Focuses along the path, after clearing the focus held.
    protected void changeFocus(final ComponentPath path) {
        clearFocus();
        path.applyFocus(true);
    }

    @Override
    public void mouseMoved(final double x, final double y) {
        for (final GuiEventListener listener : listeners()) {
            if (listener instanceof final AbstractWidget widget) {
                widget.mouseMoved(x, y);
            }
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Children are tried last added first here; Minecraft's screen tries them in the order
        // added.
        for (final GuiEventListener listener : listeners().reversed()) {
            if (listener.mouseClicked(event, doubleClick)) {
                setFocused(listener);
                if (event.button() == 1) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (event.button() == 1 && dragging) {
            setDragging(false);
            if (focused != null) {
                return focused.mouseReleased(event);
            }
        }
        // Every child under the pointer is tried in turn; Minecraft offers the release only to the
        // first child under it.
        for (final GuiEventListener listener : listeners().reversed()) {
            if (listener.isMouseOver(event.x(), event.y()) && listener.mouseReleased(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        return focused != null && dragging && event.button() == 1 && focused.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        // As with releases, Minecraft offers the scroll only to the first child under the pointer.
        for (final GuiEventListener listener : listeners().reversed()) {
            if (listener.isMouseOver(x, y) && listener.mouseScrolled(x, y, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Escape always closes here; Minecraft closes only when the screen's shouldCloseOnEsc
        // allows it.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) {
            return true;
        }
        final FocusNavigationEvent navigation = switch (event.key()) {
            case 43 -> new FocusNavigationEvent.TabNavigation(!event.hasShiftDown());
            case 79 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
            case 80 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
            case 81 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
            case 82 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
            default -> null;
        };
        if (navigation == null) {
            return false;
        }
        final ComponentPath path = nextFocusPath(navigation);
        if (path == null) {
            return false;
        }
        changeFocus(path);
        return true;
    }

    @Override
    public boolean keyReleased(final KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    @Override
    public boolean preeditUpdated(final PreeditEvent event) {
        return focused != null && focused.preeditUpdated(event);
    }

    /// Tab: the next child after the focused one (wrapping round) that takes the focus; an arrow: the nearest widget
    /// whose centre lies that way from the focused widget's centre (from the screen's far edge when none is focused),
    /// those in line with the focused widget (overlapping it across the way) first.
    @Override
    public ComponentPath nextFocusPath(final FocusNavigationEvent event) {
        final List<GuiEventListener> listeners = listeners();
        if (event instanceof FocusNavigationEvent.TabNavigation(final boolean forward)) {
            final int count = listeners.size();
            // Tab follows the order added; Minecraft first sorts the children by tab order group.
            final int start = focused == null ? (forward ? -1 : count) : listeners.indexOf(focused);
            for (int step = 1; step <= count; step++) {
                final int index = Math.floorMod(start + (forward ? step : -step), count);
                final GuiEventListener candidate = listeners.get(index);
                if (candidate == focused) {
                    continue;
                }
                final ComponentPath child = candidate.nextFocusPath(event);
                if (child != null) {
                    return ComponentPath.path(this, child);
                }
            }
            return null;
        }
        final ScreenDirection direction = ((FocusNavigationEvent.ArrowNavigation) event).direction();
        final double fromX;
        final double fromY;
        if (focused instanceof final AbstractWidget widget) {
            fromX = widget.getX() + widget.getWidth() / 2.0;
            fromY = widget.getY() + widget.getHeight() / 2.0;
        } else {
            fromX = direction == ScreenDirection.LEFT ? width : direction == ScreenDirection.RIGHT ? 0 : width / 2.0;
            fromY = direction == ScreenDirection.UP ? height : direction == ScreenDirection.DOWN ? 0 : height / 2.0;
        }
        final boolean vertical = direction == ScreenDirection.UP || direction == ScreenDirection.DOWN;
        ComponentPath best = null;
        boolean bestInLine = false;
        double bestDistance = Double.MAX_VALUE;
        for (final GuiEventListener listener : listeners) {
            if (listener == focused || !(listener instanceof final AbstractWidget widget)) {
                continue;
            }
            final double centreX = widget.getX() + widget.getWidth() / 2.0;
            final double centreY = widget.getY() + widget.getHeight() / 2.0;
            final double along = switch (direction) {
                case UP -> fromY - centreY;
                case DOWN -> centreY - fromY;
                case LEFT -> fromX - centreX;
                case RIGHT -> centreX - fromX;
            };
            if (along <= 0) {
                continue;
            }
            final boolean inLine = focused instanceof final AbstractWidget current && (vertical
                    ? widget.getX() < current.getRight() && current.getX() < widget.getRight()
                    : widget.getY() < current.getBottom() && current.getY() < widget.getBottom());
            final double distance = inLine ? along : along + Math.abs(vertical ? centreX - fromX : centreY - fromY);
            if (bestInLine && !inLine || bestInLine == inLine && distance >= bestDistance) {
                continue;
            }
            final ComponentPath child = widget.nextFocusPath(event);
            if (child != null) {
                best = child;
                bestInLine = inLine;
                bestDistance = distance;
            }
        }
        return best == null ? null : ComponentPath.path(this, best);
    }
}
