/*
 * Stand-in for Minecraft's ComponentPath (plain stand-in of the host, see README): the chain from a container down to
 * the listener that takes the focus. Applying it focuses each link on the way down (or clears them).
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {

    static ComponentPath leaf(final GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(final ContainerEventHandler container, final ComponentPath childPath) {
        return new Path(container, childPath);
    }

    GuiEventListener component();

    /// The listener at the end of the path.
    GuiEventListener leafComponent();

    void applyFocus(boolean focused);

    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public GuiEventListener leafComponent() {
            return component;
        }

        @Override
        public void applyFocus(final boolean focused) {
            component.setFocused(focused);
        }
    }

    record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
        @Override
        public GuiEventListener leafComponent() {
            return childPath.leafComponent();
        }

        @Override
        public void applyFocus(final boolean focused) {
            component.setFocused(focused ? childPath.component() : null);
            childPath.applyFocus(focused);
        }
    }
}
