/*
 * Replacement of extended ViaBedrock's AttachableDefinitions, written from the mod's calls: the attachables
 * ("minecraft:attachable" in attachables/*.json) of a pack stack by identifier (higher packs replace lower ones),
 * each with the items it is shown for and the Molang condition of each (empty: always), and the choice of the
 * attachable for an item; an attachable's description read as CubeConverter's attachable data.
 */
package net.raphimc.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.raphimc.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.data.bedrock.BedrockAttachableData;
import org.cube.converter.parser.bedrock.data.impl.BedrockEntityParser;

public final class AttachableDefinitions {
    private final Map<String, AttachableDefinition> attachables;

    /// Reads the packs, bottom to top; unreadable documents and entries without an identifier are skipped.
    public AttachableDefinitions(final List<ResourcePack> packsBottomToTop) {
        final Map<String, AttachableDefinition> attachables = new LinkedHashMap<>();
        for (final ResourcePack pack : packsBottomToTop) {
            for (final String path : pack.content().getFilesDeep("attachables/", ".json")) {
                try {
                    final JsonObject attachable = pack.content().getJson(path).getAsJsonObject("minecraft:attachable");
                    final JsonObject description = attachable == null ? null : attachable.getAsJsonObject("description");
                    if (description == null || !description.has("identifier")) {
                        continue;
                    }
                    final String identifier = description.get("identifier").getAsString();
                    final Map<String, String> items = new LinkedHashMap<>();
                    final JsonElement item = description.get("item");
                    if (item != null && item.isJsonObject()) {
                        for (final Map.Entry<String, JsonElement> entry : item.getAsJsonObject().entrySet()) {
                            items.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : "");
                        }
                    } else {
                        items.put(identifier, "");
                    }
                    attachables.remove(identifier);
                    attachables.put(identifier, new AttachableDefinition(identifier, items, description.deepCopy()));
                } catch (final RuntimeException unreadable) {
                    // A broken document does not hide the other packs' attachables.
                }
            }
        }
        this.attachables = Collections.unmodifiableMap(attachables);
    }

    /// An attachable: its identifier, the items it is shown for with their conditions, and its description.
    public record AttachableDefinition(String identifier, Map<String, String> items, JsonObject description) {
        public AttachableDefinition {
            items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
        }

        /// The description's geometries, textures, materials, scripts and render controllers.
        public BedrockAttachableData attachableData() {
            return BedrockEntityParser.parseAttachable(description);
        }
    }

    public Map<String, AttachableDefinition> attachables() {
        return attachables;
    }

    /// The attachable shown for the item (ids without a namespace are "minecraft:"): the latest defined whose
    /// condition for the item holds, conditions tested with the predicate; null when none.
    public AttachableDefinition selectItem(final String item, final Predicate<String> condition) {
        final String wanted = namespaced(item);
        final List<AttachableDefinition> candidates = new ArrayList<>(attachables.values());
        Collections.reverse(candidates);
        for (final AttachableDefinition definition : candidates) {
            for (final Map.Entry<String, String> entry : definition.items().entrySet()) {
                if (namespaced(entry.getKey()).equals(wanted)
                        && (entry.getValue().isBlank() || condition.test(entry.getValue()))) {
                    return definition;
                }
            }
        }
        return null;
    }

    private static String namespaced(final String identifier) {
        return identifier.contains(":") ? identifier : "minecraft:" + identifier;
    }
}
