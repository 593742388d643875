/*
 * After a ReloadableResourceManager is constructed, adds three listeners for the client resource
 * pack type: rendering metadata, scoreboard images and HUD resources. They then take part in every
 * reload that manager performs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardImages;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeHudResources;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableResourceManager.class)
public abstract class MixinBedrockRenderingResources {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void registerNativeMetadata(final PackType type, final CallbackInfo ci) {
        // Managers built for any other PackType get none of these listeners. Each qualifying
        // manager gets fresh listener instances, registered at RETURN once the constructor has
        // finished.
        if (type == PackType.CLIENT_RESOURCES) {
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockRenderingMetadata());
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockScoreboardImages());
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new NativeHudResources());
        }
    }
}
