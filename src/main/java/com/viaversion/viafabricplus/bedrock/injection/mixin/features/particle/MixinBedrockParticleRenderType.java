/*
 * Exposes RenderType's create factory as a static invoker, so other code can build render types
 * from a name and a RenderSetup.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.particle;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface MixinBedrockParticleRenderType {

    @Invoker("create")
    static RenderType viaFabricPlusBedrock$create(final String name, final RenderSetup setup) {
        // Mixin replaces this body when it applies the invoker.
        throw new AssertionError();
    }
}
