/*
 * Stand-in for Minecraft's RenderSetup (plain stand-in of the host, see README): the state a render type draws with:
 * its pipeline, the textures bound to samplers, whether it uses the lightmap and the damage-flash overlay, whether its
 * geometry is sorted on upload, and its order-independent transparency pipelines.
 */
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean useLightmap, boolean useOverlay,
                          boolean sortOnUpload, Optional<OitPipelineSet> oitPipelines) {

    public static RenderSetupBuilder builder(final RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean sortOnUpload;
        private OitPipelineSet oitPipelines;

        private RenderSetupBuilder(final RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(final String sampler, final Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            useOverlay = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetupBuilder setOitPipelines(final OitPipelineSet pipelines) {
            oitPipelines = pipelines;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), useLightmap, useOverlay, sortOnUpload,
                    Optional.ofNullable(oitPipelines));
        }
    }
}
