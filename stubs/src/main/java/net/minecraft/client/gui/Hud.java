/*
 * Stand-in for Minecraft's Hud (plain stand-in of the host, see README): a mixin target; the host renders nothing. It
 * keeps whether the HUD is hidden (the player's F1 toggle).
 */
package net.minecraft.client.gui;

public class Hud {
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }
}
