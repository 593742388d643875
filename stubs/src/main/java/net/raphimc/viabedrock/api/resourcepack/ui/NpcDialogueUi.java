/*
 * Replacement of extended ViaBedrock's NpcDialogueUi, written from the mod's calls: the program of the native Bedrock
 * NPC editor and its local resolution against the editor's state (NpcEditorState). A plain version: the program holds
 * one scene root per editor page.
 *
 * Program format: {"editor": {NpcEditorState source}, "title": "<text or #key>"?, "pages": {"<page>": {root node}},
 * "placeholders": {"<field id>": "<text>"}?}.
 * resolveLocal(state) returns the NPC scene document for the state's current page: {"format": 2, "response_id": the
 * editor's, "conversation": {"title": the bound title}, "root": a copy of the page's root with the state bound in
 * (binding rules: UiScenes): "#<field id>" = the field's text, "#skin", "#page"; a "toggle" node with
 * "command": "skin" and "selection": k gets "toggle_state" = whether skin k is chosen}.
 * placeholder(state, i) is the program's placeholder for field i's id ("" when it has none).
 */
package net.raphimc.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

public final class NpcDialogueUi {
    private final JsonObject pages;
    private final JsonObject placeholders;
    private final String title;

    private NpcDialogueUi(final JsonObject pages, final JsonObject placeholders, final String title) {
        this.pages = pages;
        this.placeholders = placeholders;
        this.title = title;
    }

    public static NpcDialogueUi fromProgram(final JsonObject program) {
        final JsonElement pages = program.get("pages");
        if (pages == null || !pages.isJsonObject() || pages.getAsJsonObject().isEmpty()) {
            throw new IllegalArgumentException("NPC editor program has no pages");
        }
        for (final Map.Entry<String, JsonElement> page : pages.getAsJsonObject().entrySet()) {
            if (!page.getValue().isJsonObject()) {
                throw new IllegalArgumentException("NPC editor page " + page.getKey() + " is not a node");
            }
        }
        final JsonElement placeholders = program.get("placeholders");
        if (placeholders != null && !placeholders.isJsonObject()) {
            throw new IllegalArgumentException("NPC editor placeholders must be an object");
        }
        return new NpcDialogueUi(pages.getAsJsonObject().deepCopy(),
                placeholders == null ? new JsonObject() : placeholders.getAsJsonObject().deepCopy(),
                UiScenes.string(program, "title", ""));
    }

    /// The NPC scene document for the state's current page.
    public JsonObject resolveLocal(final NpcEditorState state) {
        if (state.closed()) {
            throw new IllegalStateException("NPC editor is closed");
        }
        final JsonElement page = this.pages.get(state.page());
        if (page == null) {
            throw new IllegalArgumentException("NPC editor program has no page " + state.page());
        }
        final Map<String, JsonElement> bag = new HashMap<>();
        for (int index = 0; index < state.fieldCount(); index++) {
            bag.put("#" + state.fieldId(index), new JsonPrimitive(state.text(index)));
        }
        bag.put("#skin", new JsonPrimitive(state.skin()));
        bag.put("#page", new JsonPrimitive(state.page()));
        final JsonObject conversation = new JsonObject();
        conversation.addProperty("title", this.title);
        UiScenes.bind(conversation, bag);
        final JsonObject root = page.getAsJsonObject().deepCopy();
        resolveNode(root, bag, state.skin());
        final JsonObject document = new JsonObject();
        document.addProperty("format", 2);
        document.addProperty("response_id", state.responseId());
        document.add("conversation", conversation);
        document.add("root", root);
        return document;
    }

    private static void resolveNode(final JsonObject node, final Map<String, JsonElement> bag, final int skin) {
        if (UiScenes.string(node, "type", "").equals("toggle") && UiScenes.string(node, "command", "").equals("skin")) {
            node.addProperty("toggle_state", UiScenes.integer(node, "selection", -1) == skin);
        }
        UiScenes.bind(node, bag);
        for (final JsonObject child : UiScenes.children(node)) {
            resolveNode(child, bag, skin);
        }
    }

    /// The placeholder shown in field index's empty text box.
    public String placeholder(final NpcEditorState state, final int index) {
        return UiScenes.string(this.placeholders, state.fieldId(index), "");
    }
}
