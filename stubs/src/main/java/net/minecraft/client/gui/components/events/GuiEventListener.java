/*
 * Stand-in for Minecraft's GuiEventListener (plain stand-in of the host, see README): something on a screen that takes
 * the host's pointer, key and character input and can hold the focus. Every handler takes nothing unless overridden.
 */
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;

public interface GuiEventListener {

    default void mouseMoved(final double x, final double y) {
    }

    default boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    default boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        return false;
    }

    default boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        return false;
    }

    default boolean keyPressed(final KeyEvent event) {
        return false;
    }

    default boolean keyReleased(final KeyEvent event) {
        return false;
    }

    default boolean charTyped(final CharacterEvent event) {
        return false;
    }

    /// The input method's text being composed changed (null when it ended).
    default boolean preeditUpdated(final PreeditEvent event) {
        return false;
    }

    default boolean isMouseOver(final double x, final double y) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();

    /// The path to what takes the focus next for the event, or null when this takes none.
    default ComponentPath nextFocusPath(final FocusNavigationEvent event) {
        return null;
    }
}
