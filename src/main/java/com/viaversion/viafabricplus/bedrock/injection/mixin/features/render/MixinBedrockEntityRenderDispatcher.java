/*
 * On each resource reload, clears and replaces the GUI and world Bedrock actor renderers with new
 * ones built from the reloaded context, and hands that context to the player skin code. A lookup
 * by entity asks the world renderer to prepare for that entity and its vanilla renderer, and swaps
 * it in if prepare returns true. A lookup by render state sends the two Bedrock state types to
 * their renderers. An avatar lookup takes a Bedrock player renderer when one is returned for the
 * skin.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiActorRenderer;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.bedrock.render.BedrockWorldActorRenderer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Makes the Bedrock renderers with the reloaded renderer context and picks them for the actors, players and GUI
/// portraits they draw.
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinBedrockEntityRenderDispatcher implements IBedrockGuiActorRenderer {

    /**
     * Null until the first resource reload, and exposed through stackanvil$guiActorRenderer.
     */
    @Unique
    private BedrockGuiActorRenderer guiActorRenderer;

    /**
     * Null before the first reload, in which case entity lookups keep the vanilla renderer.
     */
    @Unique
    private BedrockWorldActorRenderer worldActorRenderer;

    /**
     * The context is captured from vanilla's local variable, so this must run after vanilla has
     * built it, hence TAIL.
     */
    @Inject(method = "onResourceManagerReload", at = @At("TAIL"))
    private void createBedrockRenderers(final ResourceManager manager, final CallbackInfo ci, @Local final EntityRendererProvider.Context context) {
        // Existing renderers are cleared before new ones replace them. On the first reload both
        // are null and only creation runs.
        if (this.guiActorRenderer != null) this.guiActorRenderer.clear();
        if (this.worldActorRenderer != null) this.worldActorRenderer.clear();
        this.guiActorRenderer = new BedrockGuiActorRenderer(context);
        this.worldActorRenderer = new BedrockWorldActorRenderer(context);
        // The skin code gets the same context as both renderers.
        BedrockPlayerSkins.rendererContext(context);
    }

    /**
     * Runs at RETURN so that vanilla's choice is available. prepare receives it and decides
     * whether the Bedrock renderer takes over, and a false result leaves vanilla's renderer.
     */
    @Inject(method = "getRenderer(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/client/renderer/entity/EntityRenderer;", at = @At("RETURN"), cancellable = true)
    @SuppressWarnings("unchecked")
    private void bedrockActorRenderer(final Entity entity, final CallbackInfoReturnable<EntityRenderer<?, ?>> cir) {
        if (this.worldActorRenderer != null && this.worldActorRenderer.prepare(entity, (EntityRenderer<Entity, ?>) cir.getReturnValue())) {
            cir.setReturnValue(this.worldActorRenderer);
        }
    }

    /**
     * At HEAD, the two Bedrock state classes are routed before vanilla looks them up. Any other
     * state falls through to vanilla.
     */
    @Inject(method = "getRenderer(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)Lnet/minecraft/client/renderer/entity/EntityRenderer;", at = @At("HEAD"), cancellable = true)
    private void bedrockStateRenderer(final EntityRenderState state, final CallbackInfoReturnable<EntityRenderer<?, ?>> cir) {
        if (state instanceof BedrockGuiActorRenderer.State) cir.setReturnValue(this.guiActorRenderer);
        else if (state instanceof BedrockWorldActorRenderer.State) cir.setReturnValue(this.worldActorRenderer);
    }

    /**
     * The skin and the age in ticks pick the renderer. A null result falls back to vanilla's
     * avatar renderer.
     */
    @Inject(method = "getAvatarRenderer", at = @At("HEAD"), cancellable = true)
    private void bedrockPlayerRenderer(final AvatarRenderState state, final CallbackInfoReturnable<AvatarRenderer<?>> cir) {
        final AvatarRenderer<?> renderer = BedrockPlayerSkins.renderer(state.skin, state.ageInTicks);
        if (renderer != null) cir.setReturnValue(renderer);
    }

    /**
     * Returns the current GUI renderer, which is null before the first reload.
     */
    @Override
    public BedrockGuiActorRenderer stackanvil$guiActorRenderer() {
        return this.guiActorRenderer;
    }
}
