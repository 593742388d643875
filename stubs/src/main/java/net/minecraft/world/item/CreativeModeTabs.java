/*
 * Stand-in for Minecraft's CreativeModeTabs (plain stand-in of the host, see README): the host's two category tabs,
 * and building every registered tab's contents again when the parameters they were built for change.
 */
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = createKey("building_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = createKey("tools_and_utilities");
    private static CreativeModeTab.ItemDisplayParameters CACHED_PARAMETERS;

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> createKey(final String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.parse(name));
    }

    /// Registers the host's tabs and hands back the last one.
    public static CreativeModeTab bootstrap(final Registry<CreativeModeTab> registry) {
        // Only two tabs are registered; Minecraft registers its whole row of category tabs along
        // with the special tabs such as search, hotbar and inventory.
        Registry.register(registry, BUILDING_BLOCKS, CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                .title(Component.translatable("itemGroup.buildingBlocks"))
                .icon(() -> new ItemStack(Items.STONE))
                .displayItems((parameters, output) -> {
                    // Two stacks only; Minecraft fills this tab with its full list of building
                    // blocks.
                    output.accept(new ItemStack(Items.STONE));
                    output.accept(new ItemStack(Items.DIRT));
                })
                .build());
        return Registry.register(registry, TOOLS_AND_UTILITIES, CreativeModeTab.builder(CreativeModeTab.Row.BOTTOM, 0)
                .title(Component.translatable("itemGroup.tools"))
                .icon(() -> new ItemStack(Items.WATER_BUCKET))
                .displayItems((parameters, output) -> {
                    output.accept(new ItemStack(Items.BUCKET));
                    output.accept(new ItemStack(Items.WATER_BUCKET));
                    output.accept(new ItemStack(Items.LAVA_BUCKET));
                })
                .build());
    }

    /// Builds every tab's contents when the parameters differ from the last build's; true when it built them.
    public static boolean tryRebuildTabContents(final FeatureFlagSet enabledFeatures, final boolean hasPermissions,
                                                final HolderLookup.Provider lookup) {
        if (CACHED_PARAMETERS != null && !CACHED_PARAMETERS.needsUpdate(enabledFeatures, hasPermissions, lookup)) {
            return false;
        }
        CACHED_PARAMETERS = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, lookup);
        buildAllTabContents(CACHED_PARAMETERS);
        return true;
    }

    private static void buildAllTabContents(final CreativeModeTab.ItemDisplayParameters parameters) {
        // Each registered tab is built in one plain pass; Minecraft builds the category tabs first
        // and the search tab afterwards.
        for (final CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(parameters);
        }
    }
}
