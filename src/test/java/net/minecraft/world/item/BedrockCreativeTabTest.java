/*
 * Tests that entries of a Bedrock server's creative catalog show up in Minecraft creative tabs.
 * Each test first installs the same four-entry catalog on the user connection through
 * joinWithCatalog, then builds a tab and compares the items it displays. One test bootstraps the
 * vanilla tabs and registers the Bedrock tab into the same registry. The other builds a tab that,
 * for each item it offers, accepts the catalog entries shown at that item. Both expect stone, dirt
 * and lava bucket in that order, with no water bucket.
 */
package net.minecraft.world.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;
import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.model.CreativeCatalog;
import net.raphimc.viabedrock.protocol.rewriter.ItemRewriter;
import org.junit.jupiter.api.Test;

/// Creative tabs filled from the Bedrock server's creative catalog.
class BedrockCreativeTabTest {
    /**
     * Display parameters shared by both tests: an empty feature flag set and the vanilla registry
     * access.
     */
    private static final CreativeModeTab.ItemDisplayParameters PARAMETERS =
            new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), true, RegistryAccess.vanilla());

    private static int javaId(final String item) {
        // Turns a Java item name into the numeric id used by the catalog's items, through
        // ViaBedrock's Java item mappings.
        return BedrockProtocol.MAPPINGS.getJavaItems().get(item);
    }

    /// Stone and dirt share the group shown at stone; the lava bucket has no group; the water bucket is not canonical.
    private static CreativeCatalog joinWithCatalog() {
        final CreativeCatalog catalog = new CreativeCatalog(List.of(
                new CreativeCatalog.Entry(1, new Item(javaId("minecraft:stone"), 1), 0, true),
                new CreativeCatalog.Entry(2, new Item(javaId("minecraft:dirt"), 1), 0, true),
                new CreativeCatalog.Entry(3, new Item(javaId("minecraft:lava_bucket"), 1), -1, true),
                new CreativeCatalog.Entry(4, new Item(javaId("minecraft:water_bucket"), 1), -1, false)
        ), List.of(new CreativeCatalog.Group(new Item(javaId("minecraft:stone"), 1))));
        // The rewriter holding the catalog is stored on the user connection only after the Bedrock
        // join, which is where the tab code looks it up.
        TestClient.joinBedrock();
        final ItemRewriter rewriter = new ItemRewriter();
        rewriter.setCreativeCatalog(catalog);
        ViaFabricPlus.api().userConnection().put(rewriter);
        return catalog;
    }

    private static List<net.minecraft.world.item.Item> items(final CreativeModeTab tab) {
        // The display item list is filled only by building the contents, so this has to run before
        // reading it.
        tab.buildContents(PARAMETERS);
        return tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
    }

    @Test
    void bedrockTabListsTheServersCatalog() {
        joinWithCatalog();
        final Registry<CreativeModeTab> registry = new Registry<>(Registries.CREATIVE_MODE_TAB);
        CreativeModeTabs.bootstrap(registry);
        // What MixinCreativeModeTabs does when the tabs are bootstrapped
        BedrockCreativeTab.register(registry);
        // The expected items follow the catalog's entry order, with the water bucket entry left
        // out.
        assertEquals(List.of(Items.STONE, Items.DIRT, Items.LAVA_BUCKET), items(registry.getOrThrow(BedrockCreativeTab.KEY).value()));
    }

    @Test
    void minecraftTabsShowTheCatalogEntriesAnchoredAtTheirItems() {
        final CreativeCatalog catalog = joinWithCatalog();
        // What MixinCreativeModeTab_ItemDisplayBuilder does when a Minecraft tab offers an item
        final CreativeModeTab tab = CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0).displayItems((parameters, output) -> {
            for (final String offered : List.of("minecraft:stone", "minecraft:dirt", "minecraft:lava_bucket", "minecraft:water_bucket")) {
                // Offering stone yields both the stone and dirt entries, because they share the
                // group shown at stone. Offering dirt or the water bucket must then yield nothing,
                // or the assertion below would see duplicates or an extra item.
                for (final CreativeCatalog.Entry entry : BedrockCreativeCatalog.entriesForDisplay(catalog, javaId(offered))) {
                    BedrockCreativeTab.accept(output, BedrockCreativeCatalog.toNative(entry), CreativeModeTab.TabVisibility.PARENT_AND_SIDE_TABS);
                }
            }
        }).build();
        assertEquals(List.of(Items.STONE, Items.DIRT, Items.LAVA_BUCKET), items(tab));
    }
}
