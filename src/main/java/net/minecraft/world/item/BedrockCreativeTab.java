package net.minecraft.world.item;

import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.raphimc.viabedrock.api.model.CreativeCatalog;

/// The Bedrock creative tab, and access to the package-private display builder of the Minecraft category tabs.
public final class BedrockCreativeTab {
    public static final ResourceKey<CreativeModeTab> KEY = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
        Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "bedrock"));

    private BedrockCreativeTab() {
    }

    /// Registers a tab that lists the server's whole creative catalog; it is empty on servers without one.
    public static void register(final Registry<CreativeModeTab> registry) {
        // Placed in the bottom row, column 6.
        Registry.register(registry, KEY, CreativeModeTab.builder(CreativeModeTab.Row.BOTTOM, 6)
            .title(Component.translatable("itemGroup.viafabricplus-bedrock.bedrock"))
            .icon(() -> new ItemStack(Items.BUCKET))
            .displayItems((parameters, output) -> {
                // The catalog is read each time the tab's items are generated, not at
                // registration.
                final CreativeCatalog catalog = BedrockCreativeCatalog.current();
                if (catalog == null) {
                    return;
                }
                for (final CreativeCatalog.Entry entry : catalog.entries()) {
                    // Entries that are not canonical are not listed.
                    if (entry.canonical()) {
                        output.accept(BedrockCreativeCatalog.toNative(entry));
                    }
                }
            })
            .build());
    }

    /// Adds the stack to the tab being built, as the builder's own accept does.
    public static void accept(final Object builder, final ItemStack stack, final Object visibility) {
        ((CreativeModeTab.ItemDisplayBuilder) builder).accept(stack, (CreativeModeTab.TabVisibility) visibility);
    }
}
