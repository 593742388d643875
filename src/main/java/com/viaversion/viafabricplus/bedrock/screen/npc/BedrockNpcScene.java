/*
 * Parses the JSON scene of a native NPC dialogue message into an identifier, a title, a node tree
 * and, for format 2, the raw source the editor needs. parse first rejects a scene whose
 * response_id differs from the message's, then validate checks every node recursively.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.net.URI;
import java.util.Set;

import net.raphimc.viabedrock.api.model.NativeNpcDialogueMessage;

record BedrockNpcScene(String identifier, String title, NativeUiScene.Node root, String editorSource) {
    BedrockNpcScene(final String identifier, final String title, final NativeUiScene.Node root) {
        this(identifier, title, root, null);
    }

    /**
     * Renderer names accepted both when parsing a scene and when validating visible controls.
     */
    static final Set<String> RENDERERS = Set.of(
            "hover_text_renderer",
            "actor_portrait_renderer",
            "live_horse_renderer",
            "live_player_renderer"
    );

    static BedrockNpcScene parse(final NativeNpcDialogueMessage message) {
        final JsonObject document = JsonParser.parseString(message.scene()).getAsJsonObject();
        if (!message.responseIdentifier().equals(document.get("response_id").getAsString())) {
            throw new IllegalArgumentException("Native NPC response identity does not match its scene");
        }
        final NativeUiScene.Node root = NativeUiScene.parse(message.scene(), RENDERERS).root();
        validate(root);
        // Format 2 scenes carry the editor program, so their source is kept for the editor
        return new BedrockNpcScene(
                message.responseIdentifier(),
                document.getAsJsonObject("conversation").get("title").getAsString(),
                root,
                document.get("format").getAsInt() == 2 ? message.scene() : null
        );
    }

    private static void validate(final NativeUiScene.Node node) {
        if (node.properties().has("action")
                && (node.action() < -1 || node.action() >= 256)) {
            throw new IllegalArgumentException("Invalid native NPC response index");
        }
        if (node.properties().has("url")) {
            // A url node must hold a valid link and no action, so a click either opens a link or
            // answers the server, never both.
            link(node);
            if (node.properties().has("action")) {
                throw new IllegalArgumentException("NPC URL also has a command response");
            }
        }
        for (final NativeUiScene.Node child : node.children()) validate(child);
    }

    static URI link(final NativeUiScene.Node node) {
        final URI uri = URI.create(node.string("url", ""));
        if (uri.getHost() != null
                && ("https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme()))) return uri;
        throw new IllegalArgumentException("Invalid native NPC link");
    }
}
