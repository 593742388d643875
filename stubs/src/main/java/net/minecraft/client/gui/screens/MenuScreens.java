/*
 * Stand-in for Minecraft's MenuScreens (plain stand-in of the host, see README): opening a menu the server asked for;
 * the host has no Java menu screens, so it only makes the menu the player's open one.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private MenuScreens() {
    }

    /**
     * The title goes unused; Minecraft passes it to the screen.
     */
    public static <T extends AbstractContainerMenu> void create(final MenuType<T> type, final Minecraft minecraft, final int id,
                                                               final Component title) {
        if (minecraft.player != null) {
            minecraft.player.containerMenu = type.create(id, minecraft.player.getInventory());
        }
    }
}
