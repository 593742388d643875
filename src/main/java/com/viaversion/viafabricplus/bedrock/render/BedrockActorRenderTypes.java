/*
 * Builds every Bedrock actor render pipeline variant once, up front, and turns flag combinations
 * into RenderTypes that use them. Each variant comes from pipeline(), which adds one shader define
 * per set flag and registers the result with BedrockShaderPipelines alongside a vanilla entity
 * pipeline. selectPipeline and selectGuiPipeline map flags to an index into PIPELINES, so the list
 * order and the index arithmetic must stay in step. create and createGui bind a texture and attach
 * the light multiplier and UV transform through IBedrockActorRenderType, and create also registers
 * emissive world types with BedrockShaderEmission.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.raphimc.viabedrock.protocol.data.enums.Dimension;
import net.raphimc.viabedrock.protocol.storage.ChunkTracker;

public final class BedrockActorRenderTypes {

    /**
     * Order matters: indices 0 to 7 encode cull as bit 0, ignoreLighting as bit 1 and emissive as
     * bit 2; 8 to 11 are the nether variants, none of which ignore lighting, with cull as bit 0
     * and emissive as bit 1; 12 to 19 repeat the 0 to 7 layout for GUI portraits. Reordering or
     * inserting entries changes which pipeline the selectors return.
     */
    public static final List<RenderPipeline> PIPELINES = List.of(
            pipeline(false, false, false, false),
            pipeline(true, false, false, false),
            pipeline(false, true, false, false),
            pipeline(true, true, false, false),
            pipeline(false, false, true, false),
            pipeline(true, false, true, false),
            pipeline(false, true, true, false),
            pipeline(true, true, true, false),
            pipeline(false, false, false, true),
            pipeline(true, false, false, true),
            pipeline(false, false, true, true),
            pipeline(true, false, true, true),
            pipeline(false, false, false, false, true),
            pipeline(true, false, false, false, true),
            pipeline(false, true, false, false, true),
            pipeline(true, true, false, false, true),
            pipeline(false, false, true, false, true),
            pipeline(true, false, true, false, true),
            pipeline(false, true, true, false, true),
            pipeline(true, true, true, false, true)
    );

    private BedrockActorRenderTypes() {
    }

    private static RenderPipeline pipeline(final boolean cull, final boolean ignoreLighting, final boolean emissive, final boolean netherLighting) {
        return pipeline(cull, ignoreLighting, emissive, netherLighting, false);
    }

    /**
     * The location embeds every flag, so each variant gets its own identifier, for example
     * pipeline/actor_true_false_false_false for a culled standard actor, and the same string plus
     * _gui for its portrait counterpart.
     */
    private static RenderPipeline pipeline(final boolean cull, final boolean ignoreLighting, final boolean emissive, final boolean netherLighting, final boolean gui) {
        final RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath(
                        "viafabricplus-bedrock",
                        "pipeline/actor_" + cull + "_" + ignoreLighting + "_" + emissive + "_" + netherLighting + (gui ? "_gui" : "")
                ))
                .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withCull(cull);
        if (gui) {
            // GUI portraits blend color by source alpha and combine alpha as ONE over
            // ONE_MINUS_SRC_ALPHA; this color target state is applied after the default one set
            // above.
            builder.withShaderDefine("GUI_PORTRAIT").withColorTargetState(new ColorTargetState(new BlendFunction(
                    BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
                    BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA
            )));
        }
        if (ignoreLighting) {
            builder.withShaderDefine("IGNORE_LIGHTING");
        }
        if (netherLighting) {
            builder.withShaderDefine("NETHER_LIGHTING");
        }
        if (emissive) {
            builder.withShaderDefine("USE_EMISSIVE");
        }
        // The vanilla counterpart is picked by precedence: gui, then emissive, then
        // ignoreLighting, then cull. Nether variants therefore share the counterpart of their
        // non-nether flags, and every emissive world variant maps to EYES whatever its cull
        // setting.
        final RenderPipeline shaderPipeline = gui ? RenderPipelines.ENTITY_TRANSLUCENT :
                emissive ? RenderPipelines.EYES
                        : (ignoreLighting ? RenderPipelines.ENTITY_CUTOUT_Z_OFFSET
                        : (cull ? RenderPipelines.ENTITY_CUTOUT_CULL : RenderPipelines.ENTITY_CUTOUT));
        return BedrockShaderPipelines.register(builder.build(), shaderPipeline, emissive ? Float.NaN : 0.5F);
    }

    public static int lightCoords(final int light, final boolean ignoreLighting) {
        // Packed full block and sky light
        return ignoreLighting ? 15728880 : light;
    }

    /**
     * Prefers the dimension from the Bedrock protocol's ChunkTracker when the current connection
     * has one, and otherwise falls back to the client level's dimension; with neither a tracker
     * nor a loaded level it returns false.
     */
    public static boolean usesNetherLighting() {
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        if (connection != null && connection.has(ChunkTracker.class)) {
            return connection.get(ChunkTracker.class).getDimension() == Dimension.NETHER;
        }

        final ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension().equals(Level.NETHER);
    }

    public static RenderType create(
            final Identifier texture,
            final boolean cull,
            final boolean ignoreLighting,
            final boolean emissive,
            final float multiplier,
            final BedrockActorUvTransform uv,
            final boolean netherLighting
    ) {
        // A new RenderType is built on every call, with the texture bound as Sampler0 and lightmap
        // and overlay enabled; the casts below require the instance to implement
        // IBedrockActorRenderType, otherwise they throw ClassCastException.
        final RenderType type = RenderType.create("bedrock_actor", RenderSetup.builder(selectPipeline(cull, ignoreLighting, emissive, netherLighting))
                        .withTexture("Sampler0", texture)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        );
        ((IBedrockActorRenderType) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) type).bedrock$uvTransform(uv);
        // Only emissive world types are passed to BedrockShaderEmission, with the same arguments
        // used to build them; createGui never registers one.
        if (emissive) BedrockShaderEmission.register(type, texture, cull, ignoreLighting, multiplier, uv, netherLighting);
        return type;
    }

    public static RenderType createGui(
            final Identifier texture,
            final boolean cull,
            final boolean ignoreLighting,
            final boolean emissive,
            final float multiplier,
            final BedrockActorUvTransform uv
    ) {
        // Unlike create, this takes no nether flag and always uses the GUI pipeline family.
        final RenderType type = RenderType.create("bedrock_gui_actor", RenderSetup.builder(selectGuiPipeline(cull, ignoreLighting, emissive))
                .withTexture("Sampler0", texture)
                .useLightmap()
                .useOverlay()
                .createRenderSetup()
        );
        ((IBedrockActorRenderType) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) type).bedrock$uvTransform(uv);
        return type;
    }

    static RenderPipeline selectGuiPipeline(final boolean cull, final boolean ignoreLighting, final boolean emissive) {
        // GUI variants start at index 12; for example, emissive with cull gives 12 + 4 + 1 = 17,
        // which is pipeline(true, false, true, false, true).
        return PIPELINES.get(12 + (emissive ? 4 : 0) + (ignoreLighting ? 2 : 0) + (cull ? 1 : 0));
    }

    static RenderPipeline selectPipeline(
            final boolean cull,
            final boolean ignoreLighting,
            final boolean emissive,
            final boolean netherLighting
    ) {
        // The nether family is used only when lighting is not ignored, because it has no
        // ignoreLighting variants; nether combined with ignoreLighting falls back to the standard
        // family. Example: cull, emissive and nether give 8 + 2 + 1 = 11, which is pipeline(true,
        // false, true, true); the same flags with ignoreLighting give 4 + 2 + 1 = 7.
        final int lightingFamily = netherLighting && !ignoreLighting
                ? 8 + (emissive ? 2 : 0)
                : (emissive ? 4 : 0) + (ignoreLighting ? 2 : 0);
        return PIPELINES.get(lightingFamily + (cull ? 1 : 0));
    }
}
