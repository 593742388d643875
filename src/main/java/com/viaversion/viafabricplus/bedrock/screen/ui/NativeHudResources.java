package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * After a resource reload, makes the native HUD overlays read their pack images and layout again.
 */
public final class NativeHudResources extends SimplePreparableReloadListener<Void> {
    /**
     * There is nothing to load ahead. The apply step only tells the overlays to drop what they
     * took from the resource packs.
     */
    @Override
    protected Void prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        return null;
    }

    @Override
    protected void apply(final Void prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        BedrockHudOverlays.resourcesReloaded();
    }
}
