package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiActorRenderer;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class MixinBedrockGuiActorRenderer implements IBedrockGuiActorRenderer {

    @Unique
    private BedrockGuiActorRenderer guiActorRenderer;

    // The portrait renderer is made with the renderers of the reloaded resources.
    @Inject(method = "onResourceManagerReload", at = @At("TAIL"))
    private void createGuiActorRenderer(final ResourceManager manager, final CallbackInfo ci, @Local final EntityRendererProvider.Context context) {
        if (this.guiActorRenderer != null) this.guiActorRenderer.clear();
        this.guiActorRenderer = new BedrockGuiActorRenderer(context);
    }

    @Override
    public BedrockGuiActorRenderer stackanvil$guiActorRenderer() {
        return this.guiActorRenderer;
    }
}
