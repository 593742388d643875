/*
 * Parses form scene JSON into a NativeUiScene tree plus a plain fallback of title, content and
 * button texts. It checks that every action in the tree is -1 or an existing fallback button
 * index. Fallback parsing is also offered on its own, so a plain screen can be shown when the tree
 * cannot be parsed.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record BedrockFormScene(NativeUiScene.Node root, Fallback fallback) {
    /**
     * Renderer names handed to NativeUiScene both when parsing and when checking visible controls.
     */
    private static final Set<String> RENDERERS = Set.of(
        "hover_text_renderer", "live_horse_renderer", "live_player_renderer"
    );

    public static BedrockFormScene parse(final String json) {
        final JsonObject scene = JsonParser.parseString(json).getAsJsonObject();
        // The fallback is parsed first because its button count bounds the actions in the tree.
        final Fallback fallback = fallback(scene);
        final NativeUiScene.Node root = NativeUiScene.parse(json, RENDERERS).root();
        validateActions(root, fallback.buttons.size());
        return new BedrockFormScene(root, fallback);
    }

    private static void validateActions(final NativeUiScene.Node node, final int count) {
        // Only nodes with an action property are checked, recursively through all children. With 3
        // buttons, the allowed actions are -1 to 2.
        if (node.properties().has("action") && (node.action() < -1 || node.action() >= count)) {
            throw new IllegalArgumentException("Invalid native form response index");
        }
        for (final NativeUiScene.Node child : node.children()) {
            validateActions(child, count);
        }
    }

    public static Fallback fallback(final String json) {
        return fallback(JsonParser.parseString(json).getAsJsonObject());
    }

    void validateVisibleControls() {
        NativeUiScene.validateVisibleControls(this.root, RENDERERS);
    }

    private static Fallback fallback(final JsonObject scene) {
        final JsonObject form = scene.getAsJsonObject("fallback");
        if (form == null) {
            throw new IllegalArgumentException("Missing native form fallback");
        }
        final List<String> buttons = new ArrayList<>();
        if (form.has("buttons")) {
            final JsonArray entries = form.getAsJsonArray("buttons");
            // Caps the button list at 1024 entries.
            if (entries.size() > 1_024) {
                throw new IllegalArgumentException("Too many form buttons");
            }
            for (final JsonElement entry : entries) {
                // A missing or non-primitive text gives an empty label, while a non-object entry
                // makes getAsJsonObject throw.
                buttons.add(string(entry.getAsJsonObject(), "text", ""));
            }
        }
        return new Fallback(
            string(form, "title", ""),
            string(form, "content", ""),
            List.copyOf(buttons)
        );
    }

    public static String string(final JsonObject properties, final String key, final String fallback) {
        final JsonElement value = properties.get(key);
        // Arrays, objects and JSON null yield the fallback value, while numbers and booleans come
        // back as text.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    public record Fallback(String title, String content, List<String> buttons) {
    }
}
