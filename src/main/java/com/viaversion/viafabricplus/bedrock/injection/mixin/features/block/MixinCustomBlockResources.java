/*
 * Registers the Bedrock custom block resource listener on each client resource manager right after
 * it is constructed, so its data is reloaded along with the client's resource packs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlockResources;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableResourceManager.class)
public abstract class MixinCustomBlockResources {
    @Inject(
        method = "<init>",
        at = @At("RETURN")
    )
    private void registerCustomBlockMetadata(final PackType type, final CallbackInfo ci) {
        // Managers built with any other pack type, such as server data, get no listener.
        if (type == PackType.CLIENT_RESOURCES) {
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockCustomBlockResources());
        }
    }
}
