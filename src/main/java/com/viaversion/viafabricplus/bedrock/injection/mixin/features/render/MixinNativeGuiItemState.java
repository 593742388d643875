/*
 * Adds a per-instance item opacity to GUI item render state, read and written through
 * IBedrockGuiItemOpacity.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;

import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(GuiItemRenderState.class)
public abstract class MixinNativeGuiItemState implements IBedrockGuiItemOpacity {

    /**
     * Defaults to 1.0 (fully opaque), so items whose opacity is never set keep their normal look.
     */
    @Unique
    private float nativeItemOpacity = 1.0f;

    @Override
    public float stackanvil$itemOpacity() {
        return nativeItemOpacity;
    }

    @Override
    public void stackanvil$itemOpacity(final float opacity) {
        nativeItemOpacity = opacity;
    }
}
