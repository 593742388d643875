/*
 * While Iris reports a shader pack in use, registered native materials are drawn as two passes.
 * The first is a lit pass over a texture holding BedrockEmissiveMask.lit of each pixel. The second
 * is an additive emission pass over a texture holding BedrockEmissiveMask.emission of each pixel.
 * register stores the material state for each render type. passes looks that up, uses textures to
 * build or refresh the split texture pair for the source texture id, and caches the pass list per
 * material inside that pair. If building fails, passes logs once per texture and returns the
 * original single pass. clear releases every generated texture, including replaced ones, and
 * resets the failure set.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockDynamicTexture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/// Splits registered native materials into a lit pass and an additive emission pass while an Iris shader pack is in use.
public final class BedrockShaderEmission {
    /**
     * Index 0 is the pipeline without culling and index 1 the one with culling; passes chooses
     * between them with the same cull flag.
     */
    public static final List<RenderPipeline> PIPELINES = List.of(emissionPipeline(false), emissionPipeline(true));
    /**
     * Resolved once when the class is loaded. Only the Iris query behind it runs per call.
     */
    private static final BooleanSupplier SHADERS = shaderState();
    /**
     * WeakHashMap keys are held weakly, so entries for render types that are no longer reachable
     * can disappear.
     */
    private static final Map<RenderType, Material> MATERIALS = new WeakHashMap<>();
    private static final Map<Identifier, Textures> TEXTURES = new HashMap<>();
    /**
     * Limits the warning to once per texture id until clear runs.
     */
    private static final Set<Identifier> FAILED = new HashSet<>();
    /**
     * Holds replaced texture pairs until clear releases them.
     */
    private static final List<Textures> RETIRED = new ArrayList<>();
    /**
     * Incremented for each new pair, so replacement textures never reuse an earlier generated id.
     */
    private static long nextTexture;

    private BedrockShaderEmission() {
    }

    private static RenderPipeline emissionPipeline(final boolean cull) {
        // Registered so that, under shaders, each emission pipeline maps to the vanilla EYES
        // pipeline.
        return BedrockShaderPipelines.register(RenderPipeline.builder(
                        RenderPipelines.ENTITY_NO_LIGHTMAP_SNIPPET,
                        RenderPipelines.EYES_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "pipeline/emission_" + cull))
                .withCull(cull)
                // The emission pass is blended additively onto the scene
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withDepthStencilState(RenderPipelines.EYES.getDepthStencilState())
                .build(), RenderPipelines.EYES);
    }

    /// Records the material state needed to rebuild the lit pass for a render type.
    static void register(final RenderType type, final Identifier texture, final boolean cull, final boolean unlit, final float multiplier, final BedrockActorUvTransform uv, final boolean nether) {
        MATERIALS.put(type, new Material(texture, cull, unlit, multiplier, uv, nether));
    }

    public static List<Pass> passes(final RenderType type) {
        final Material material = MATERIALS.get(type);
        // Unregistered render types, or no active shader pack, keep the original single pass. An
        // exception from the Iris query is raised outside the try below, so it reaches the caller.
        if (material == null || !SHADERS.getAsBoolean()) {
            return List.of(new Pass(type, false));
        }
        try {
            final Textures textures = textures(material.texture());
            // The pass list lives in the texture pair, so a newly created pair starts with an
            // empty cache. A pair refreshed in place keeps its ids and its cached passes.
            return textures.passes.computeIfAbsent(material, key -> {
                final RenderType lit = BedrockActorRenderTypes.create(
                    textures.litId,
                    key.cull(),
                    key.unlit(),
                    false,
                    key.multiplier(),
                    key.uv(),
                    key.nether()
                );
                final RenderType emission = RenderType.create(
                    "bedrock_emission",
                    RenderSetup.builder(PIPELINES.get(key.cull() ? 1 : 0))
                            .withTexture("Sampler0", textures.emissionId)
                            .createRenderSetup()
                );
                ((IBedrockActorRenderType) emission).bedrock$uvTransform(key.uv());
                // The lit pass is listed before the additive emission pass.
                return List.of(new Pass(lit, false), new Pass(emission, true));
            });
        } catch (final IOException | RuntimeException invalid) {
            if (FAILED.add(material.texture())) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not retain the native emissive mask for {}", material.texture(), invalid);
            }
            return List.of(new Pass(type, false));
        }
    }

    private static Textures textures(final Identifier id) throws IOException {
        final Minecraft minecraft = Minecraft.getInstance();
        final TextureManager manager = minecraft.getTextureManager();
        final AbstractTexture source = manager.getTexture(id);
        // A dynamic texture can be re-uploaded under the same id, so its upload generation is part of the cache key
        final long generation = source instanceof IBedrockDynamicTexture dynamic ? dynamic.bedrock$uploadGeneration() : 0L;
        Textures cached = TEXTURES.get(id);
        // A pair is reused untouched only if it was built from the same texture object at the same
        // upload generation. Otherwise its pixels are recomputed.
        if (cached != null && cached.source == source && cached.generation == generation) {
            return cached;
        }
        NativeImage image = null;
        // Set before the try, so the finally block knows whether the image belongs to this method.
        final boolean borrowed = source instanceof DynamicTexture;
        try {
            if (source instanceof final DynamicTexture dynamic) {
                // Dynamic textures keep their pixels in memory; borrow them instead of reading the resource
                image = dynamic.getPixels();
            } else {
                try (InputStream input = minecraft.getResourceManager().getResourceOrThrow(id).open()) {
                    image = NativeImage.read(input);
                }
            }
            // A closed or missing image cannot be read, and this is reported through the same
            // fallback path.
            if (image == null || image.isClosed()) {
                throw new IOException("Missing native texture pixels");
            }
            // New textures are made only the first time or when the size changes. Example: a 64x64
            // source re-uploaded at 64x64 reuses the pair, while one at 128x64 gets a new pair.
            if (cached == null || cached.width != image.getWidth() || cached.height != image.getHeight()) {
                // Gives paths such as shader_emission/0/lit and shader_emission/0/emission.
                final String path = "shader_emission/" + nextTexture++;
                cached = new Textures(source, image.getWidth(), image.getHeight(),
                        Identifier.fromNamespaceAndPath("viafabricplus-bedrock", path + "/lit"),
                        Identifier.fromNamespaceAndPath("viafabricplus-bedrock", path + "/emission"));
                // Replaced textures may still be in use, so they are only released on clear
                if (TEXTURES.containsKey(id)) {
                    RETIRED.add(TEXTURES.get(id));
                }
                TEXTURES.put(id, cached);
                // Both textures are registered under their ids so render types can sample them
                // through the texture manager.
                manager.register(cached.litId, cached.lit);
                manager.register(cached.emissionId, cached.emission);
            }
            // Each source pixel is split into its lit value and its emission value at the same
            // coordinates.
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    final int pixel = image.getPixel(x, y);
                    cached.lit.getPixels().setPixel(x, y, BedrockEmissiveMask.lit(pixel));
                    cached.emission.getPixels().setPixel(x, y, BedrockEmissiveMask.emission(pixel));
                }
            }
            // Uploaded only after every pixel is written.
            cached.lit.upload();
            cached.emission.upload();
            cached.source = source;
            cached.generation = generation;
        } finally {
            // Images read from resources are owned here and must be closed; borrowed dynamic pixels stay open
            if (!borrowed && image != null) {
                image.close();
            }
        }
        return cached;
    }

    /**
     * Skips fetching the texture manager when there is nothing to release.
     */
    public static void clear() {
        if (!TEXTURES.isEmpty() || !RETIRED.isEmpty()) {
            final TextureManager manager = Minecraft.getInstance().getTextureManager();
            for (final Textures textures : TEXTURES.values()) {
                textures.release(manager);
            }
            for (final Textures textures : RETIRED) {
                textures.release(manager);
            }
        }
        TEXTURES.clear();
        RETIRED.clear();
        // Cleared so a texture that failed before is tried again and logs again.
        FAILED.clear();
    }

    private static BooleanSupplier shaderState() {
        // Without Iris installed, shaders are always reported as inactive.
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return () -> false;
        }
        try {
            final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            final Object instance = api.getMethod("getInstance").invoke(null);
            // The handle is bound to the API instance, so each call needs no receiver.
            final MethodHandle active = MethodHandles.publicLookup()
                    .unreflect(api.getMethod("isShaderPackInUse"))
                    .bindTo(instance);
            return () -> {
                try {
                    // The boolean cast gives the call site the type ()boolean, which invokeExact
                    // needs to match the bound handle.
                    return (boolean) active.invokeExact();
                } catch (final Throwable failure) {
                    // Failures are rethrown unchecked, so they surface where the supplier is
                    // called.
                    throw new IllegalStateException("Could not read Iris shader state", failure);
                }
            };
        } catch (final ReflectiveOperationException invalid) {
            // If linking fails, shaders are treated as inactive for the rest of the session, and
            // the warning is logged once during class initialisation.
            ViaFabricPlusBedrock.impl().logger().warn("Could not link the installed Iris API", invalid);
            return () -> false;
        }
    }

    /**
     * Record equality over all fields makes this a key in the per-texture pass cache.
     */
    private record Material(Identifier texture, boolean cull, boolean unlit, float multiplier, BedrockActorUvTransform uv, boolean nether) {
    }

    /**
     * emission marks the additive pass.
     */
    public record Pass(RenderType type, boolean emission) {
    }

    /**
     * The source and generation fields are the only mutable state; they identify which upload of
     * the source texture the pixels were last built from.
     */
    private static final class Textures {
        private AbstractTexture source;
        private long generation;
        private final int width;
        private final int height;
        private final Identifier litId;
        private final Identifier emissionId;
        private final DynamicTexture lit;
        private final DynamicTexture emission;
        /**
         * Access-ordered and capped at 256 materials per texture. Once the cap is exceeded, the
         * least recently used pass list is evicted.
         */
        private final Map<Material, List<Pass>> passes = new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<Material, List<Pass>> eldest) {
                return size() > 256;
            }
        };

        private Textures(final AbstractTexture source, final int width, final int height, final Identifier litId, final Identifier emissionId) {
            this.source = source;
            this.width = width;
            this.height = height;
            this.litId = litId;
            this.emissionId = emissionId;
            // Both textures are the same size as the source image, so the per-pixel copy writes
            // matching coordinates.
            this.lit = new DynamicTexture("Bedrock lit surface", width, height, false);
            this.emission = new DynamicTexture("Bedrock emitted radiance", width, height, false);
        }

        private void release(final TextureManager manager) {
            manager.release(litId);
            manager.release(emissionId);
        }
    }
}
