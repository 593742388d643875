/*
 * Stand-in for Minecraft's Hud (plain stand-in of the host, see README): a mixin target; the host renders nothing. It
 * keeps whether the HUD is hidden (the player's F1 toggle) and the boss bars shown.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

public class Hud {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private boolean hidden;

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }
}
