/*
 * Replacement of extended ViaBedrock's CustomEntity, written from the mod's calls: only the result of evaluating a
 * custom entity's render controller, one model to draw.
 */
package net.raphimc.viabedrock.api.model.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CustomEntity {
    private CustomEntity() {
    }

    /// A model to draw: its geometry identifier, its texture paths (layered in order) and the material of each bone
    /// pattern ("*" for every bone).
    public record EvaluatedModel(String geometry, List<String> textures, Map<String, String> materials) {
        public EvaluatedModel {
            textures = List.copyOf(textures);
            materials = Collections.unmodifiableMap(new LinkedHashMap<>(materials));
        }
    }
}
