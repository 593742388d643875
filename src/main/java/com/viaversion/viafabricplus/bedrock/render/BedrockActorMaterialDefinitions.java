/*
 * Resolves Bedrock entity material definitions, which inherit through "name:parent" keys. It
 * decides whether a named material can be drawn as a plain alpha-tested entity material. Built-in
 * base materials are registered first, then pack documents in the order given, so later
 * definitions of a name replace earlier ones. alphaTest resolves a material's parent chain on
 * demand and caches the verdict per name.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

public final class BedrockActorMaterialDefinitions {
    private final Map<String, Definition> definitions = new HashMap<>();
    private final Map<String, Optional<AlphaTest>> resolved = new HashMap<>();

    /**
     * The built-in materials are added before the pack documents, so packs can replace them by
     * name.
     */
    private BedrockActorMaterialDefinitions(final List<JsonObject> documents) {
        add(JsonParser.parseString("""
                {"materials":{
                    "entity":{"vertexShader":"shaders/entity.vertex","fragmentShader":"shaders/entity.fragment",
                        "defines":["USE_OVERLAY"]},
                    "entity_nocull:entity":{"+states":["DisableCulling"]},
                    "entity_alphatest:entity_nocull":{"+defines":["ALPHA_TEST"]},
                    "entity_alphatest_one_sided:entity":{"+defines":["ALPHA_TEST"]},
                    "entity_emissive_alpha:entity_nocull":{"+defines":["ALPHA_TEST","USE_EMISSIVE"]},
                    "entity_emissive_alpha_one_sided:entity":{"+defines":["ALPHA_TEST","USE_EMISSIVE"]}
                }}
                """).getAsJsonObject());
        documents.forEach(this::add);
    }

    /**
     * Packs are read bottom to top, so a higher pack's material overrides a lower one of the same
     * name. A file that fails to parse is logged and skipped.
     */
    public static BedrockActorMaterialDefinitions load(final ResourcePackStorage packs) {
        final List<JsonObject> documents = new ArrayList<>();
        for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (final String path : pack.content().getFilesDeep("materials/", ".material")) {
                try {
                    final JsonObject document = pack.content().getJson(path);
                    // Only documents from non-server packs pass through nativeDefinitions.
                    documents.add(packs.isServerPack(pack) ? document : nativeDefinitions(document));
                } catch (final RuntimeException invalid) {
                    ViaFabricPlusBedrock.impl().logger().warn("Could not parse actor material definitions {}", path, invalid);
                }
            }
        }
        return read(documents);
    }

    public static BedrockActorMaterialDefinitions read(final List<JsonObject> documents) {
        return new BedrockActorMaterialDefinitions(documents);
    }

    /**
     * Returns a copy of the document with vertex field, variant, geometry shader and sampler state
     * keys removed from each material. Those keys would otherwise count as unrecognised in resolve
     * and make the material fail alphaTest. A document without a "materials" object comes back
     * copied but unchanged.
     */
    public static JsonObject nativeDefinitions(final JsonObject document) {
        final JsonObject compiled = document.deepCopy();
        final JsonElement materials = compiled.get("materials");
        if (materials == null || !materials.isJsonObject()) return compiled;
        for (final var definition : materials.getAsJsonObject().asMap().values()) {
            if (!definition.isJsonObject()) continue;
            for (final String field : List.of("vertexFields", "+vertexFields", "-vertexFields", "variants",
                "vrGeometryShader", "samplerStates", "+samplerStates", "-samplerStates")) {
                definition.getAsJsonObject().remove(field);
            }
        }
        return compiled;
    }

    /**
     * A name that was never defined gives empty and is not cached. For a defined name, the verdict
     * is cached, empty or not. A material passes only if its whole chain uses known keys and the
     * entity shaders. After ignoring USE_UV_ANIM, USE_MASK and Blending, its defines must be
     * exactly USE_OVERLAY and ALPHA_TEST, optionally with USE_EMISSIVE. Its only allowed state is
     * DisableCulling. For example, "entity_alphatest" inherits USE_OVERLAY, DisableCulling and
     * ALPHA_TEST and yields cull=false. "entity_alphatest_one_sided" lacks DisableCulling and
     * yields cull=true.
     */
    public Optional<AlphaTest> alphaTest(final String name) {
        if (!definitions.containsKey(name)) return Optional.empty();
        return resolved.computeIfAbsent(name, identifier -> {
            final var effective = resolve(identifier, new HashSet<>());
            final var shaderDefines = new HashSet<>(effective == null ? Set.<String>of() : effective.defines);
            shaderDefines.remove("USE_UV_ANIM");
            shaderDefines.removeAll(Set.of("USE_MASK", "Blending"));
            if (effective == null || !effective.verifiedFields
                || !"shaders/entity.vertex".equals(effective.vertexShader)
                || !"shaders/entity.fragment".equals(effective.fragmentShader)
                || !(shaderDefines.equals(Set.of("USE_OVERLAY", "ALPHA_TEST"))
                || shaderDefines.equals(Set.of("USE_OVERLAY", "ALPHA_TEST", "USE_EMISSIVE")))
                || !Set.of("DisableCulling").containsAll(effective.states)) {
                return Optional.empty();
            }
            return Optional.of(new AlphaTest(!effective.states.contains("DisableCulling"),
                effective.defines.contains("USE_EMISSIVE"), effective.defines.contains("USE_UV_ANIM")));
        });
    }

    /**
     * A key is split at its first colon into name and parent. Values that are not objects are
     * ignored. A repeated name replaces the earlier definition, parent included.
     */
    private void add(final JsonObject document) {
        final JsonElement materialElement = document.get("materials");
        if (materialElement == null || !materialElement.isJsonObject()) return;
        final JsonObject materials = materialElement.getAsJsonObject();
        for (final var entry : materials.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            final int separator = entry.getKey().indexOf(':');
            final String name = separator < 0 ? entry.getKey() : entry.getKey().substring(0, separator);
            final String parent = separator < 0 ? null : entry.getKey().substring(separator + 1);
            definitions.put(name, new Definition(parent, entry.getValue().getAsJsonObject().deepCopy()));
        }
    }

    /**
     * Walks to the root first and then applies each level's fields on the way back. The ancestors
     * set holds the current path, so a cycle or a chain deeper than 128 returns null. The name is
     * removed again afterwards, so other chains may share ancestors. Any null along the chain, or
     * a field of the wrong JSON type, makes the whole result null.
     */
    private Effective resolve(final String name, final Set<String> ancestors) {
        final Definition definition = definitions.get(name);
        if (definition == null || ancestors.size() >= 128 || !ancestors.add(name)) return null;
        final Effective parent = definition.parent == null
            ? new Effective(null, null, Set.of(), Set.of(), true)
            : resolve(definition.parent, ancestors);
        ancestors.remove(name);
        if (parent == null) return null;
        final JsonObject fields = definition.fields;
        try {
            boolean verified = parent.verifiedFields;
            // One unrecognised key anywhere in the chain clears the verified flag, and every
            // descendant inherits the cleared flag.
            for (final String key : fields.keySet()) {
                if (!Set.of("vertexShader", "fragmentShader", "defines", "+defines", "-defines",
                    "states", "+states", "-states", "msaaSupport").contains(key)) {
                    verified = false;
                }
            }
            return new Effective(
                string(fields, "vertexShader", parent.vertexShader),
                string(fields, "fragmentShader", parent.fragmentShader),
                flags(fields, "defines", parent.defines),
                flags(fields, "states", parent.states),
                verified);
        } catch (final RuntimeException invalid) {
            return null;
        }
    }

    private static String string(final JsonObject fields, final String key, final String inherited) {
        return fields.has(key) ? fields.get(key).getAsString() : inherited;
    }

    /**
     * A plain key replaces the inherited set; then "-key" entries are removed and "+key" entries
     * added, in that order. Inherited {A,B} with "-defines":[B] and "+defines":[C,B] gives
     * {A,B,C}, since additions win over removals.
     */
    private static Set<String> flags(final JsonObject fields, final String key, final Set<String> inherited) {
        final Set<String> result = new HashSet<>(fields.has(key) ? strings(fields.get(key)) : inherited);
        if (fields.has("-" + key)) result.removeAll(strings(fields.get("-" + key)));
        if (fields.has("+" + key)) result.addAll(strings(fields.get("+" + key)));
        return Set.copyOf(result);
    }

    private static Set<String> strings(final JsonElement array) {
        final Set<String> result = new HashSet<>();
        for (final var value : array.getAsJsonArray()) result.add(value.getAsString());
        return result;
    }

    /**
     * Flags for rendering: cull is false when DisableCulling is set, and the other two mirror the
     * USE_EMISSIVE and USE_UV_ANIM defines.
     */
    public record AlphaTest(boolean cull, boolean emissive, boolean uvAnimation) {
    }

    private record Definition(String parent, JsonObject fields) {
    }

    /**
     * The merged result of a chain; verifiedFields is true only if every level used recognised
     * keys.
     */
    private record Effective(String vertexShader, String fragmentShader, Set<String> defines, Set<String> states, boolean verifiedFields) {
    }
}
