/*
 * Stand-in for Minecraft's MenuType (plain stand-in of the host, see README): a kind of menu that makes its menus.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CartographyTableMenu> CARTOGRAPHY_TABLE = new MenuType<>(CartographyTableMenu::new);

    private final MenuSupplier<T> constructor;

    public MenuType(final MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(final int containerId, final Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
