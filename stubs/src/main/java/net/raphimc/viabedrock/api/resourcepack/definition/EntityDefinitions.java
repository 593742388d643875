/*
 * Replacement of extended ViaBedrock's EntityDefinitions, written from the mod's calls: the client entity
 * descriptions ("minecraft:client_entity" in entity/*.json) of a pack stack by identifier, each the merge of the
 * packs' descriptions from bottom to top, and that merge: a higher description's members replace the lower's, except
 * that objects present in both are merged member by member the same way. get hands an effective description to
 * CubeConverter's entity parser.
 */
package net.raphimc.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.parser.bedrock.data.impl.BedrockEntityParser;

public final class EntityDefinitions {
    private final Map<String, JsonObject> descriptions;

    /// Reads the packs, bottom to top; unreadable documents and entries without an identifier are skipped.
    public EntityDefinitions(final List<ResourcePack> packsBottomToTop) {
        final Map<String, JsonObject> descriptions = new LinkedHashMap<>();
        for (final ResourcePack pack : packsBottomToTop) {
            for (final String path : pack.content().getFilesDeep("entity/", ".json")) {
                final JsonObject description;
                try {
                    final JsonObject entity = pack.content().getJson(path).getAsJsonObject("minecraft:client_entity");
                    description = entity == null ? null : entity.getAsJsonObject("description");
                    if (description == null || !description.has("identifier")) {
                        continue;
                    }
                    final String identifier = description.get("identifier").getAsString();
                    descriptions.put(identifier, mergeDescriptions(descriptions.get(identifier), description));
                } catch (final RuntimeException unreadable) {
                    // A broken document does not hide the other packs' entities.
                }
            }
        }
        this.descriptions = descriptions;
    }

    /// A copy of the effective description of the entity, null when no pack defines it.
    public JsonObject getDescription(final String identifier) {
        final JsonObject description = descriptions.get(identifier);
        return description == null ? null : description.deepCopy();
    }

    /// The entity's effective definition, null when no pack defines it.
    public EntityDefinition get(final String identifier) {
        final JsonObject description = getDescription(identifier);
        if (description == null) {
            return null;
        }
        final JsonObject entity = new JsonObject();
        entity.add("description", description);
        final JsonObject document = new JsonObject();
        document.add("minecraft:client_entity", entity);
        return new EntityDefinition(identifier, description, BedrockEntityParser.parse(document.toString()));
    }

    /// A client entity: its identifier, effective description and that description as CubeConverter reads it.
    public record EntityDefinition(String identifier, JsonObject description, BedrockEntityData entityData) {
    }

    /// The lower description (null: none) with the higher laid over it; neither argument is changed.
    public static JsonObject mergeDescriptions(final JsonObject lower, final JsonObject higher) {
        final JsonObject result = lower == null ? new JsonObject() : lower.deepCopy();
        for (final Map.Entry<String, JsonElement> entry : higher.entrySet()) {
            final JsonElement previous = result.get(entry.getKey());
            if (previous != null && previous.isJsonObject() && entry.getValue().isJsonObject()) {
                result.add(entry.getKey(), mergeDescriptions(previous.getAsJsonObject(), entry.getValue().getAsJsonObject()));
            } else {
                result.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return result;
    }
}
