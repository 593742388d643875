/*
 * Stand-in for Minecraft's ContainerEventHandler (plain stand-in of the host, see README): something holding
 * listeners, one of which may have the focus.
 */
package net.minecraft.client.gui.components.events;

/**
 * Passes no input on to children, unlike Minecraft's ContainerEventHandler.
 */
public interface ContainerEventHandler extends GuiEventListener {
    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);
}
