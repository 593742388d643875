/*
 * Stand-in for Minecraft's BuiltInRegistries (plain stand-in of the host, see README): the item registry, filled with
 * the host's items, and the creative tab registry, filled with the host's tabs.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);

    static {
        Items.bootstrap();
        CreativeModeTabs.bootstrap(CREATIVE_MODE_TAB);
    }

    private BuiltInRegistries() {
    }
}
