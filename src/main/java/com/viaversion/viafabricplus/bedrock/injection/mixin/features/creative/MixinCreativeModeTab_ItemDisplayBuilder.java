/*
 * When a Bedrock creative catalog is present, items that vanilla adds to the minecraft category
 * tabs are replaced by the catalog entries that match them. The hook runs at the head of accept.
 * For each vanilla stack it cancels the insertion, maps the item to its Java id through the
 * ViaBedrock mappings, and adds the matching catalog entries instead. A reentrancy flag lets
 * accept calls made during that insertion go to vanilla, and a per-builder set of network ids
 * keeps each entry from being added twice.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.creative;

import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BedrockCreativeTab;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.model.CreativeCatalog;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.item.CreativeModeTab$ItemDisplayBuilder")
public abstract class MixinCreativeModeTab_ItemDisplayBuilder {
    @Shadow
    @Final
    private CreativeModeTab tab;

    /**
     * Network ids of the catalog entries this builder has already added; if two vanilla items both
     * lead to the entry with net id 12, only the first adds it.
     */
    @Unique
    private final Set<Integer> viaFabricPlusBedrock$inserted = new HashSet<>();

    /**
     * True only while the insertion loop below runs; the finally block always resets it.
     */
    @Unique
    private boolean viaFabricPlusBedrock$inserting;

    @Inject(method = "accept(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/CreativeModeTab$TabVisibility;)V", at = @At("HEAD"), cancellable = true)
    private void useServerCreativeItems(ItemStack stack, @Coerce Object visibility, CallbackInfo ci) {
        // Any accept call on this builder made while entries are being inserted must reach
        // vanilla; without this return it would be cancelled and looked up again.
        if (this.viaFabricPlusBedrock$inserting) {
            return;
        }
        // Only the minecraft category tabs are filled from the server's catalog; all other tabs keep their items.
        if (this.tab.getType() != CreativeModeTab.Type.CATEGORY
                || !"minecraft".equals(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(this.tab).getNamespace())) {
            return;
        }
        final CreativeCatalog catalog = BedrockCreativeCatalog.current();
        // Without a catalog, or with an empty one, the vanilla tab contents stay unchanged.
        if (catalog == null || catalog.entries().isEmpty()) {
            return;
        }

        // The cancel comes before the mapping lookup, so a vanilla item with no Java id mapping is
        // dropped from the tab instead of being kept.
        ci.cancel();
        final String identifier = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        final Integer javaId = BedrockProtocol.MAPPINGS.getJavaItems().get(identifier);
        if (javaId == null) {
            return;
        }

        // The flag is set before the loop and cleared in finally, so an exception from toNative or
        // accept cannot leave later calls skipped for good.
        this.viaFabricPlusBedrock$inserting = true;
        try {
            for (final CreativeCatalog.Entry entry : BedrockCreativeCatalog.entriesForDisplay(catalog, javaId)) {
                // Set.add returns false for a net id that is already stored, which skips the
                // duplicate.
                if (this.viaFabricPlusBedrock$inserted.add(entry.netId())) {
                    BedrockCreativeTab.accept(this, BedrockCreativeCatalog.toNative(entry), visibility);
                }
            }
        } finally {
            this.viaFabricPlusBedrock$inserting = false;
        }
    }
}
