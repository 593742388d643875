/*
 * Stand-in for Minecraft's Items (plain stand-in of the host, see README): the host's one list of Java items,
 * registered in this order, so their ids are 0 air, 1 bucket, 2 water_bucket, 3 lava_bucket, 4 stone, 5 dirt,
 * 6 filled_map, 7 crossbow, 8 firework_rocket.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item BUCKET = register("bucket");
    public static final Item WATER_BUCKET = register("water_bucket");
    public static final Item LAVA_BUCKET = register("lava_bucket");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item FILLED_MAP = register("filled_map");
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem());
    public static final Item FIREWORK_ROCKET = register("firework_rocket");

    private Items() {
    }

    /// Loads this class, which registers the items above in the item registry.
    public static void bootstrap() {
    }

    private static Item register(final String name) {
        return register(name, new Item());
    }

    private static Item register(final String name, final Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceKey.create(Registries.ITEM, Identifier.parse(name)), item);
    }
}
