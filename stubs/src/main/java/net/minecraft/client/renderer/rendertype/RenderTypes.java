/*
 * Stand-in for Minecraft's RenderTypes (plain stand-in of the host, see README): the entity render types of a
 * texture, one per texture and kind, each sampling the texture with the lightmap and overlay.
 */
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    /// Alpha-tested, drawn from both sides.
    public static RenderType entityCutout(final Identifier texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, id -> entity("entity_cutout", RenderPipelines.ENTITY_CUTOUT, id, false));
    }

    /// Blended, drawn from both sides, sorted before upload.
    public static RenderType entityTranslucent(final Identifier texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, id -> entity("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT,
                id, true));
    }

    private static RenderType entity(final String name, final RenderPipeline pipeline, final Identifier texture,
                                     final boolean sorted) {
        final RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline).withTexture("Sampler0", texture).useLightmap()
                .useOverlay();
        if (sorted) {
            setup.sortOnUpload();
        }
        return RenderType.create(name, setup.createRenderSetup());
    }
}
