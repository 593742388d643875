/*
 * Lazily builds, from supplied JSON documents, a map from geometry identifier to its named
 * locators, read on the first get() and again after clear(). A document either holds a
 * "minecraft:geometry" array whose entries name themselves in description.identifier, or has
 * top-level objects keyed by geometry name. Errors in one geometry or one document go to the
 * diagnostics callback, and the rest still load; a later document replaces an earlier geometry
 * with the same name.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

final class BedrockModelLocatorIndex {
    private final Supplier<List<Document>> documents;
    private final BiConsumer<String, RuntimeException> diagnostics;
    private Map<String, Map<String, BedrockModelLocators.Locator>> locators;

    BedrockModelLocatorIndex(Supplier<List<Document>> documents, BiConsumer<String, RuntimeException> diagnostics) {
        this.documents = documents;
        this.diagnostics = diagnostics;
    }

    BedrockModelLocators.Locator get(String geometry, String locator) {
        // A blank or null locator name returns null without reading any documents.
        if (locator == null || locator.isBlank()) return null;
        if (locators == null) locators = read();
        // An unknown geometry falls back to an empty map, so the lookup yields null.
        return locators.getOrDefault(geometry, Map.of()).get(locator);
    }

    void clear() { locators = null; }

    private Map<String, Map<String, BedrockModelLocators.Locator>> read() {
        var result = new LinkedHashMap<String, Map<String, BedrockModelLocators.Locator>>();
        for (var resource : documents.get()) {
            try {
                var document = resource.content.get();
                boolean format = document.has("minecraft:geometry");
                var geometry = new LinkedHashMap<String, JsonObject>();
                if (format) {
                    for (var value : document.getAsJsonArray("minecraft:geometry")) {
                        var object = value.getAsJsonObject();
                        var identifier = object.getAsJsonObject("description").get("identifier").getAsString();
                        // Within one document the first entry with a given identifier wins.
                        geometry.putIfAbsent(identifier, object);
                    }
                    // Other top-level keys, including "minecraft:geometry" itself, are recorded
                    // with no locators.
                    for (var alias : document.keySet()) if (!geometry.containsKey(alias)) result.put(alias, Map.of());
                } else {
                    for (var entry : document.entrySet()) {
                        // Non-object top-level values are skipped in the keyed layout.
                        if (!entry.getValue().isJsonObject()) continue;
                        geometry.put(entry.getKey(), entry.getValue().getAsJsonObject());
                    }
                }
                for (var entry : geometry.entrySet()) {
                    // The layout flag is passed on because the two layouts are parsed differently.
                    try { result.put(entry.getKey(), BedrockModelLocators.model(entry.getValue(), format)); }
                    catch (RuntimeException exception) { diagnostics.accept(resource.path, exception); }
                }
            } catch (RuntimeException exception) { diagnostics.accept(resource.path, exception); }
        }
        // The cached result is immutable, so callers cannot change it between clears.
        return Map.copyOf(result);
    }

    record Document(String path, Supplier<JsonObject> content) {}
}
