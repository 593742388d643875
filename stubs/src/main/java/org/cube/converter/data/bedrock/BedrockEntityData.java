/*
 * Replacement of CubeConverter's BedrockEntityData (small working replacement, see README): the description of a
 * Bedrock client entity definition, as BedrockEntityParser reads it (attachables extend it).
 */
package org.cube.converter.data.bedrock;

import java.util.List;
import java.util.Map;

public class BedrockEntityData {
    private final Map<String, String> geometries;
    private final Map<String, String> textures;
    private final Map<String, String> materials;
    private final Scripts scripts;
    private final List<RenderController> controllers;

    public BedrockEntityData(final Map<String, String> geometries, final Map<String, String> textures, final Map<String, String> materials,
                             final Scripts scripts, final List<RenderController> controllers) {
        this.geometries = Map.copyOf(geometries);
        this.textures = Map.copyOf(textures);
        this.materials = Map.copyOf(materials);
        this.scripts = scripts;
        this.controllers = List.copyOf(controllers);
    }

    /// Short name ("default") to geometry identifier.
    public Map<String, String> getGeometries() {
        return geometries;
    }

    /// Short name to texture path.
    public Map<String, String> getTextures() {
        return textures;
    }

    /// Short name to material name.
    public Map<String, String> getMaterials() {
        return materials;
    }

    public Scripts getScripts() {
        return scripts;
    }

    /// The "render_controllers" references, in order.
    public List<RenderController> getControllers() {
        return controllers;
    }

    /// A render controller reference and the condition under which it applies ("" when always).
    public record RenderController(String identifier, String condition) {
    }

    /// The "scripts" Molang statements: initialize and pre_animation lists, parent_setup.
    public record Scripts(List<String> initialize, List<String> pre_animation, List<String> parentSetup) {
    }
}
