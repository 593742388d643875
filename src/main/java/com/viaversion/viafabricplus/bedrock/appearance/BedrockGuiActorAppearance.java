/*
 * Loads one Bedrock client entity from the resource library for drawing in a GUI and samples its
 * animated state per frame. The constructor builds the animation playback and parses every render
 * controller in the library. It combines these with the parsed entity into
 * BedrockPlayerControllers. sample fills UI-specific query values, requires a current
 * BedrockGuiActorContext, runs the playback and returns the selected draws, pose, visibility and
 * scale. model and image load geometry and textures lazily and cache them for the lifetime of the
 * instance.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorFrame;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.raphimc.viabedrock.api.model.NativeActorMessage;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.parser.bedrock.controller.BedrockControllerParser;
import org.cube.converter.parser.bedrock.data.impl.BedrockEntityParser;

public final class BedrockGuiActorAppearance {
    private final BedrockResourceLibrary library;
    private final BedrockActorAnimation.Playback playback;
    private final BedrockPlayerControllers controllers;
    private final BedrockActorMaterialDefinitions materials;
    /**
     * Per-instance caches with no locking and no eviction.
     */
    private final Map<String, BedrockGeometryModel> models = new HashMap<>();
    private final Map<String, BufferedImage> images = new HashMap<>();

    /**
     * The library is exposed as Object, and load casts it back, so passing any other object throws
     * ClassCastException.
     */
    public static Object resources() throws IOException {
        return BedrockServerResources.library();
    }

    public static BedrockGuiActorAppearance load(final Object resources, final String identifier)
        throws IOException {
        return new BedrockGuiActorAppearance((BedrockResourceLibrary) resources, identifier);
    }

    private BedrockGuiActorAppearance(final BedrockResourceLibrary library, final String identifier)
        throws IOException {
        this.library = library;
        materials = library.materials();
        final JsonObject entity = library.entity(identifier);
        if (entity == null) throw new IOException("Missing native GUI actor " + identifier);
        final JsonObject description = entity.getAsJsonObject("description");
        // Built with an empty animation map as the options.
        playback = BedrockActorAnimation.read(description, Map.of(), library).playback();
        final JsonObject document = new JsonObject();
        final JsonObject definitions = new JsonObject();
        // Every render controller in the library is wrapped into a single {"render_controllers":
        // {...}} document for the parser. Duplicate identifiers keep the last parsed controller.
        library.definitions("render_controllers", "render_controllers")
            .forEach((name, value) -> definitions.add(name, value.value()));
        document.add("render_controllers", definitions);
        final HashMap<String, BedrockRenderController> controllers = new HashMap<>();
        BedrockControllerParser.parse(document.toString())
            .forEach(value -> controllers.put(value.identifier(), value));
        final JsonObject wrapper = new JsonObject();
        // BedrockEntityParser expects the entity under a minecraft:client_entity wrapper.
        wrapper.add("minecraft:client_entity", entity);
        this.controllers = new BedrockPlayerControllers(
            BedrockEntityParser.parse(wrapper.toString()),
            controllers);
    }

    public Frame sample(
        final float seconds,
        final NativeActorMessage.Snapshot actor,
        final int variant,
        final float pitch,
        final float yaw
    ) throws IOException {
        final BedrockActorAnimation.Frame input =
            new BedrockActorFrame(seconds, yaw, 0D, 0D, -1D).input(actor);
        final HashMap<String, Object> queries = new HashMap<>(input.queries());
        queries.put("variant", variant);
        queries.put("is_in_ui", true);
        queries.put("is_alive", true);
        queries.put("target_x_rotation", pitch);
        queries.put("target_y_rotation", yaw);
        queries.put("modified_move_speed", 0F);
        queries.put("modified_distance_moved", 0F);
        final BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        // A GUI context must be current on this call; without one the method fails before any
        // playback runs.
        if (gui == null) {
            throw new IllegalStateException("GUI actor sample has no retained perspective");
        }
        // Sound and particle events raised while sampling are routed to the GUI context.
        final Map<String, BedrockBoneAnimation.Transform> pose = playback.sample(
            seconds,
            new BedrockActorAnimation.Frame(queries, Map.of()),
            true,
            gui::sound,
            gui::particle);
        // Checked only after sampling, once the sound and particle callbacks have had their chance
        // to run.
        gui.requireSupportedEffects();
        return new Frame(playback.renderControllers(controllers), pose,
            playback.visibility(), playback.scale());
    }

    public BedrockGeometryModel model(final String identifier) throws IOException {
        BedrockGeometryModel cached = models.get(identifier);
        if (cached != null) return cached;
        final JsonObject definition = library.model(identifier);
        if (definition == null) {
            throw new IOException("Missing native GUI actor geometry " + identifier);
        }
        // The definition is re-parsed from text because BedrockGeometryModel.fromJson takes the
        // shaded Gson type, not the Gson type the library returns.
        final com.viaversion.viaversion.libs.gson.JsonObject document =
            JsonParser.parseString(definition.toString()).getAsJsonObject();
        // A model document may hold several geometries; only the one whose identifier matches
        // exactly is kept, and any other result is an IOException.
        cached = BedrockGeometryModel.fromJson(document).stream()
            .filter(value -> value.getIdentifier().equals(identifier))
            .findFirst()
            .orElseThrow(() -> new IOException("Invalid native GUI actor geometry " + identifier));
        models.put(identifier, cached);
        return cached;
    }

    public BedrockActorMaterialDefinitions materials() {
        return materials;
    }

    public Object resourceGeneration() {
        return library;
    }

    public BufferedImage image(final String path) throws IOException {
        final BufferedImage cached = images.get(path);
        if (cached != null) return cached;
        // The loaded image is stored under its path, so later calls for the same path reuse it.
        final BufferedImage image = library.image(path);
        images.put(path, image);
        return image;
    }

    public record Frame(
        BedrockPlayerControllers.Selection draws,
        Map<String, BedrockBoneAnimation.Transform> pose,
        BedrockActorAnimation.Visibility visibility,
        BedrockBoneAnimation.Vector scale
    ) {
    }
}
