/*
 * Stand-in for Minecraft's FocusNavigationEvent (plain stand-in of the host, see README): why the focus moves: Tab
 * (forward, or back with Shift) or an arrow key.
 */
package net.minecraft.client.gui.navigation;

/**
 * Lacks Minecraft's InitialFocus variant.
 */
public sealed interface FocusNavigationEvent {

    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }

    record ArrowNavigation(ScreenDirection direction) implements FocusNavigationEvent {
    }
}
