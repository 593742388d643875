/*
 * Replacement of extended ViaBedrock's CustomBlockCulling, written from the mod's calls: the faces of custom blocks that
 * are culled against a covering neighbour, read from the resource pack's JSON {"<state id>": {"faces": ["up", ...]}}.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CustomBlockCulling {
    private CustomBlockCulling() {
    }

    public static Map<Integer, Definition> decode(final JsonElement json) {
        final Map<Integer, Definition> definitions = new HashMap<>();
        for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            final Set<String> faces = new HashSet<>();
            final var definition = entry.getValue().getAsJsonObject();
            if (definition.has("faces")) {
                for (final JsonElement face : definition.getAsJsonArray("faces")) {
                    faces.add(face.getAsString().toLowerCase(Locale.ROOT));
                }
            }
            definitions.put(Integer.parseInt(entry.getKey()), new Definition(faces));
        }
        return Map.copyOf(definitions);
    }

    /// The faces (down, up, north, south, west, east) a block culls.
    public record Definition(Set<String> faces) {
        public Definition {
            faces = Set.copyOf(faces);
        }
    }
}
