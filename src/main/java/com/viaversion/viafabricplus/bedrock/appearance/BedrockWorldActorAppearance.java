/*
 * Builds what a Bedrock actor looks like at a moment: a bone pose, a scale, the draws (each a
 * surface, geometry, texture image and alpha-test material), and any sound and particle cues. One
 * constructor takes an entity definition and its animation graph, which `Playback` samples over
 * time. The other takes only the pack storage, for server-evaluated custom entities drawn through
 * `frame`. Both paths resolve geometry, materials and textures from the same pack storage and
 * share one texture cache. Whenever any piece cannot be resolved, the whole frame comes back as
 * null rather than partly filled.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterials;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.raphimc.viabedrock.api.model.NativeAnimationControllers;
import net.raphimc.viabedrock.api.model.entity.CustomEntity;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.api.resourcepack.content.Content;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/// Samples animation and resolves render surfaces for a Bedrock world actor.
public final class BedrockWorldActorAppearance {
    /**
     * Texture shortname to decoded image, filled by `image` and shared by every playback and
     * `frame` call of this appearance; only found images are stored, so a missing texture is
     * searched for again on each request.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();
    private final ResourcePackStorage packs;
    private final BedrockActorAnimation graph;
    private final BedrockEntityData definition;
    private final BedrockActorMaterialDefinitions materials;

    public BedrockWorldActorAppearance(
            final BedrockEntityResources.Definition resources,
            final String identifier
    ) throws IOException {
        packs = resources.packs();
        // The identifier is looked up in the pack storage's entity table and its entity data
        // becomes the definition that render controller selection uses.
        definition = packs.getEntities().get(identifier).entityData();
        graph = resources.animation();
        materials = BedrockActorMaterialDefinitions.load(packs);
    }

    /// The appearance of custom entities, whose models the server evaluated: no entity definition or animation.
    public BedrockWorldActorAppearance(final ResourcePackStorage packs) {
        this.packs = packs;
        definition = null;
        graph = null;
        materials = BedrockActorMaterialDefinitions.load(packs);
    }

    /**
     * Each call gives a new playback with its own animation state and controller selection, while
     * the texture cache and pack data stay shared with the enclosing appearance.
     */
    public Playback playback() {
        return new Playback();
    }

    public final class Playback {
        private final BedrockActorAnimation.Playback animation = graph.playback();
        private final BedrockPlayerControllers controllers = new BedrockPlayerControllers(
                definition,
                packs.getRenderControllers().renderControllers()
        );

        /**
         * Animation controller commands go straight to this playback's animation state, so they
         * affect only later samples of this playback.
         */
        public void commands(final NativeAnimationControllers commands) {
            animation.commands(commands);
        }

        /**
         * Samples the pose at `seconds`, collecting sound and particle cues through the callbacks,
         * then asks the animation state for render controller surfaces and resolves each one into
         * a draw.
         */
        public Frame sample(
                final float seconds,
                final BedrockActorAnimation.Frame input,
                final boolean emit
        ) throws IOException {
            final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
            final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
            final Map<String, BedrockBoneAnimation.Transform> pose = animation.sample(
                    seconds,
                    input,
                    emit,
                    sounds::add,
                    particles::add
            );
            final BedrockPlayerControllers.Selection selection = animation.renderControllers(controllers);
            final BedrockBoneAnimation.Vector scale = animation.scale();
            // A null result also drops the cues collected by this call, so callers get either a
            // complete frame or nothing.
            if (!animation.hasCompleteQueries() || selection.surfaces().isEmpty()) {
                return null;
            }

            final List<Draw> draws = new ArrayList<>();
            for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
                final BedrockRenderController controller = packs.getRenderControllers().renderControllers()
                        .get(surface.controller());
                // Only controllers whose materials map has exactly the single key "*" are
                // accepted; a map with keys "*" and "body" rejects the whole frame.
                if (controller == null || !controller.materialsMap().keySet().equals(Set.of("*"))) {
                    return null;
                }
                final BedrockGeometryModel geometry = packs.getModels().entityModels().get(surface.geometry());
                // A material name with no alpha-test definition becomes null here, which rejects
                // the frame below.
                final BedrockActorMaterialDefinitions.AlphaTest material = materials.alphaTest(surface.material())
                        .orElse(null);
                if (geometry == null || material == null) {
                    return null;
                }
                final BufferedImage image = image(surface.texture());
                if (image == null) {
                    return null;
                }
                draws.add(new Draw(surface, geometry, image, material));
            }
            // The lists are copied so the returned frame does not change if these working lists
            // do.
            return new Frame(pose, scale, List.copyOf(draws), List.copyOf(sounds), List.copyOf(particles));
        }
    }

    /// A custom entity's frame: the models the server evaluated for it, unanimated, one draw for each texture layer
    /// and bone material (bones no material names are not drawn); null when a geometry, material or texture is missing.
    public Frame frame(final List<CustomEntity.EvaluatedModel> models) {
        // Each evaluated model is resolved on its own; a missing geometry for any model discards
        // the draws already built for earlier ones.
        final List<Draw> draws = new ArrayList<>();
        for (final CustomEntity.EvaluatedModel model : models) {
            final BedrockGeometryModel geometry = packs.getModels().entityModels().get(model.geometry());
            if (geometry == null) {
                return null;
            }
            // The geometry's parent names are split by the model's material assignment into
            // material name to bone set; entries under the empty key are skipped and so are not
            // drawn.
            final List<String> bones = geometry.getParents().stream().map(Parent::getName).toList();
            for (final Map.Entry<String, Set<String>> part : BedrockActorMaterials.partition(bones, model.materials()).entrySet()) {
                if (part.getKey().isEmpty()) {
                    continue;
                }
                final BedrockActorMaterialDefinitions.AlphaTest material = materials.alphaTest(part.getKey()).orElse(null);
                if (material == null) {
                    return null;
                }
                // The visibility list holds a hidden "*" entry followed by each bone of this
                // material part marked visible.
                final List<BedrockPlayerControllers.Visibility> visibility = new ArrayList<>();
                visibility.add(new BedrockPlayerControllers.Visibility("*", false));
                part.getValue().forEach(bone -> visibility.add(new BedrockPlayerControllers.Visibility(bone, true)));
                // One draw per texture per material part, so a model with two textures and three
                // named parts yields six draws.
                for (final String texture : model.textures()) {
                    final BufferedImage image = image(texture);
                    if (image == null) {
                        return null;
                    }
                    draws.add(new Draw(new BedrockPlayerControllers.Surface("", model.geometry(), texture, part.getKey(),
                            BedrockPlayerControllers.Uv.IDENTITY, List.copyOf(visibility), false, 1.0F), geometry, image, material));
                }
            }
        }
        // No pose entries, unit scale and no cues, because these models are drawn as the server
        // evaluated them.
        return new Frame(Map.of(), new BedrockBoneAnimation.Vector(1.0F, 1.0F, 1.0F), List.copyOf(draws), List.of(), List.of());
    }

    /**
     * Checks the cache first, then the packs from top to bottom; the first pack holding the
     * shortname wins and its image is cached; null when no pack has it.
     */
    private BufferedImage image(final String texture) {
        BufferedImage image = images.get(texture);
        if (image == null) {
            for (final ResourcePack pack : packs.getPackStackTopToBottom()) {
                final Content.LazyImage found = pack.content().getShortnameImage(texture);
                if (found != null) {
                    image = found.getImage();
                    images.put(texture, image);
                    break;
                }
            }
        }
        return image;
    }

    /**
     * One sampled result: bone transforms by name, overall scale, ordered draws and the cues
     * raised while sampling.
     */
    public record Frame(
            Map<String, BedrockBoneAnimation.Transform> pose,
            BedrockBoneAnimation.Vector scale,
            List<Draw> draws,
            List<BedrockActorAnimation.SoundCue> sounds,
            List<BedrockActorAnimation.ParticleCue> particles
    ) {
    }

    /**
     * Everything a renderer needs for one surface: the chosen surface, its geometry, its texture
     * image and its alpha-test material.
     */
    public record Draw(
            BedrockPlayerControllers.Surface surface,
            BedrockGeometryModel geometry,
            BufferedImage image,
            BedrockActorMaterialDefinitions.AlphaTest material
    ) {
    }
}
