/*
 * Adds a Bedrock creative tab to the registry after vanilla bootstrap. It also forces every tab to
 * rebuild whenever the current Bedrock catalog object differs from the last one seen. The
 * remembered catalog is compared by reference, so the rebuild and the per-item replacement done in
 * the item display builder rerun only when the catalog object itself changes.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.creative;

import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.BedrockCreativeTab;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.raphimc.viabedrock.protocol.model.CreativeCatalog;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreativeModeTabs.class)
public abstract class MixinCreativeModeTabs {
    @Shadow
    @Nullable
    private static CreativeModeTab.ItemDisplayParameters CACHED_PARAMETERS;

    @Shadow
    private static void buildAllTabContents(final CreativeModeTab.ItemDisplayParameters parameters) {
    }

    /**
     * The catalog used for the last forced rebuild; null until one happens.
     */
    @Unique
    private static CreativeCatalog viaFabricPlusBedrock$catalog;

    @Inject(method = "bootstrap", at = @At("RETURN"))
    private static void registerBedrockTab(final Registry<CreativeModeTab> registry, final CallbackInfoReturnable<CreativeModeTab> cir) {
        BedrockCreativeTab.register(registry);
    }

    @Inject(method = "tryRebuildTabContents", at = @At("HEAD"), cancellable = true)
    private static void rebuildForBedrockCatalog(
        final FeatureFlagSet enabledFeatures,
        final boolean hasPermissions,
        final HolderLookup.Provider lookup,
        final CallbackInfoReturnable<Boolean> cir
    ) {
        final CreativeCatalog catalog = BedrockCreativeCatalog.current();
        // Reference comparison: the same object, or null both times, falls through to vanilla's
        // own rebuild check. A switch from a catalog to null still rebuilds, which brings back the
        // vanilla tab contents.
        if (viaFabricPlusBedrock$catalog == catalog) {
            return;
        }
        viaFabricPlusBedrock$catalog = catalog;
        // Fresh parameters are cached before the rebuild, just as vanilla stores them, so its
        // later checks compare against these values.
        CACHED_PARAMETERS = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, lookup);
        buildAllTabContents(CACHED_PARAMETERS);
        // Returning true reports that the contents were rebuilt, and the vanilla method body is
        // skipped.
        cir.setReturnValue(true);
    }
}
