/*
 * Lets BedrockPlayerSkins swap the skin used when rendering a profile's head, on both the lazy
 * lookup path and the getOrDefault path. Both routes go through nativeHead. It compares the
 * helper's result with the vanilla skin by reference and keeps a replacement RenderInfo for each
 * profile, so the same object is returned for as long as the skin stays equal.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerSkinRenderCache.class)
public abstract class MixinPlayerSkinRenderCache {
    /**
     * Weak keys let an entry go once its profile is no longer referenced elsewhere; lookups use
     * the profile's own equals and hashCode.
     */
    @Unique private final Map<ResolvableProfile, PlayerSkinRenderCache.RenderInfo> nativeHeads = new WeakHashMap<>();

    @WrapMethod(method = "createLookup")
    private Supplier<PlayerSkinRenderCache.RenderInfo> nativeLookup(
            ResolvableProfile profile,
            Operation<Supplier<PlayerSkinRenderCache.RenderInfo>> operation
    ) {
        Supplier<PlayerSkinRenderCache.RenderInfo> original = operation.call(profile);
        // The vanilla supplier still runs first, and the swap is applied every time the supplier
        // is read, so a later change in the helper's answer is picked up.
        return () -> this.nativeHead(profile, original.get());
    }

    @Inject(method = "getOrDefault", at = @At("RETURN"), cancellable = true)
    private void nativeDefault(
            ResolvableProfile profile,
            CallbackInfoReturnable<PlayerSkinRenderCache.RenderInfo> callback
    ) {
        callback.setReturnValue(this.nativeHead(profile, callback.getReturnValue()));
    }

    @Unique
    private PlayerSkinRenderCache.RenderInfo nativeHead(
            ResolvableProfile profile,
            PlayerSkinRenderCache.RenderInfo original
    ) {
        PlayerSkin skin = BedrockPlayerSkins.headSkin(profile.partialProfile().id(), original.playerSkin());
        // The same instance means no swap, and any stale replacement for this profile is dropped
        // so that a later swap builds a fresh one.
        if (skin == original.playerSkin()) {
            this.nativeHeads.remove(profile);
            return original;
        }

        PlayerSkinRenderCache.RenderInfo cached = this.nativeHeads.get(profile);
        // Reusing the cached RenderInfo while the skin is equal keeps the returned object stable
        // across calls.
        if (cached != null && cached.playerSkin().equals(skin)) {
            return cached;
        }

        PlayerSkinRenderCache cache = (PlayerSkinRenderCache) (Object) this;
        // Built as an inner instance of this cache, carrying the profile's partial profile and
        // skin patch together with the swapped skin.
        PlayerSkinRenderCache.RenderInfo replacement = cache.new RenderInfo(
                profile.partialProfile(),
                skin,
                profile.skinPatch()
        );
        this.nativeHeads.put(profile, replacement);
        return replacement;
    }
}
