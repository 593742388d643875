/*
 * Stand-in for Minecraft's MenuType (plain stand-in of the host, see README): a kind of menu that makes its menus.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    /**
     * Plain objects with nothing registered; Minecraft registers each of these constants in the
     * menu registry and also gives each one the feature flags it needs.
     */
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows);
    public static final MenuType<DispenserMenu> GENERIC_3x3 = new MenuType<>(DispenserMenu::new);
    public static final MenuType<ShulkerBoxMenu> SHULKER_BOX = new MenuType<>(ShulkerBoxMenu::new);
    public static final MenuType<HopperMenu> HOPPER = new MenuType<>(HopperMenu::new);
    public static final MenuType<BrewingStandMenu> BREWING_STAND = new MenuType<>(BrewingStandMenu::new);
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>(FurnaceMenu::new);
    public static final MenuType<BlastFurnaceMenu> BLAST_FURNACE = new MenuType<>(BlastFurnaceMenu::new);
    public static final MenuType<SmokerMenu> SMOKER = new MenuType<>(SmokerMenu::new);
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
