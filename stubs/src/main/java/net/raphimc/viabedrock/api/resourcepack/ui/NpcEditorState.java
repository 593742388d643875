/*
 * Replacement of extended ViaBedrock's NpcEditorState, written from the mod's calls: the local state of the Bedrock
 * NPC editor between server round trips, and the NPC requests its edits produce. A small state machine:
 *
 * Source (the editor program's "editor" object): {"response_id": "<id>", "fields": [{"id": "name", "value": "...",
 * "max_length": 32, "update": "set_name"}, ...], "pages": ["main", ...]?, "skins": <count>?, "skin": <index>?}.
 * "update" names the request a field's edits send (set_name, set_interaction_text, set_actions, ...). Pages default
 * to ["main"].
 * - setText(i, text) changes field i (texts over the field's max length are refused) and queues its update; a later
 *   edit of the same field replaces the queued one, so drainUpdates() sends each field's latest text once;
 * - activate(command, selection): "page" opens page number selection on top of the current one, "back" is cancel(),
 *   "skin" picks skin number selection (queues a set_skin update with that action index), "action" queues an
 *   execute_action update for action number selection, "close" closes the editor (queues execute_closing_commands);
 * - cancel() goes back one page and closes the editor (queuing execute_closing_commands) from the first one;
 * - once closed, commands and cancels do nothing and texts can no longer change.
 */
package net.raphimc.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NpcEditorState {
    private final String responseId;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> pages = new ArrayList<>();
    private final int skins;
    private final Deque<Integer> pageStack = new ArrayDeque<>();
    // Field index (or a negative key for non-field requests) -> queued update, in queue order.
    private final Map<Integer, Update> queued = new LinkedHashMap<>();
    private int nextRequestKey = -1;
    private int skin;
    private boolean closed;

    public NpcEditorState(final JsonObject source) {
        this.responseId = UiScenes.string(source, "response_id", "");
        if (this.responseId.isEmpty()) {
            throw new IllegalArgumentException("NPC editor has no response id");
        }
        final JsonElement fields = source.get("fields");
        if (fields != null) {
            if (!fields.isJsonArray()) {
                throw new IllegalArgumentException("NPC editor fields must be an array");
            }
            for (final JsonElement element : fields.getAsJsonArray()) {
                final JsonObject field = element.getAsJsonObject();
                final int maxLength = UiScenes.integer(field, "max_length", 256);
                final String text = UiScenes.string(field, "value", "");
                if (maxLength < 0 || text.length() > maxLength) {
                    throw new IllegalArgumentException("NPC editor field text exceeds its limit");
                }
                this.fields.add(new Field(UiScenes.string(field, "id", "field_" + this.fields.size()), text, maxLength,
                        RequestType.named(UiScenes.string(field, "update", "set_interaction_text"))));
            }
        }
        final JsonElement pages = source.get("pages");
        if (pages == null) {
            this.pages.add("main");
        } else {
            for (final JsonElement page : pages.getAsJsonArray()) {
                this.pages.add(page.getAsString());
            }
            if (this.pages.isEmpty()) {
                throw new IllegalArgumentException("NPC editor has no pages");
            }
        }
        this.skins = UiScenes.integer(source, "skins", 0);
        this.skin = UiScenes.integer(source, "skin", 0);
        if (this.skins < 0 || this.skins > 0 && (this.skin < 0 || this.skin >= this.skins)) {
            throw new IllegalArgumentException("NPC editor skin outside its skins");
        }
        this.pageStack.push(0);
    }

    public void activate(final String command, final int selection) {
        if (this.closed) {
            return;
        }
        switch (command) {
            case "page" -> {
                if (selection < 0 || selection >= this.pages.size()) {
                    throw new IllegalArgumentException("NPC editor has no page " + selection);
                }
                this.pageStack.push(selection);
            }
            case "back" -> this.cancel();
            case "skin" -> {
                if (selection < 0 || selection >= this.skins) {
                    throw new IllegalArgumentException("NPC editor has no skin " + selection);
                }
                if (selection != this.skin) {
                    this.skin = selection;
                    this.queued.remove(Integer.MIN_VALUE);
                    this.queued.put(Integer.MIN_VALUE, new Update(RequestType.SET_SKIN, "", selection));
                }
            }
            case "action" -> {
                if (selection < 0) {
                    throw new IllegalArgumentException("NPC editor action index must not be negative");
                }
                this.queued.put(this.nextRequestKey--, new Update(RequestType.EXECUTE_ACTION, "", selection));
            }
            case "close" -> this.close();
            default -> throw new IllegalArgumentException("Unknown NPC editor command " + command);
        }
    }

    public void cancel() {
        if (this.closed) {
            return;
        }
        if (this.pageStack.size() > 1) {
            this.pageStack.pop();
        } else {
            this.close();
        }
    }

    private void close() {
        this.closed = true;
        this.queued.put(this.nextRequestKey--, new Update(RequestType.EXECUTE_CLOSING_COMMANDS, "", 0));
    }

    public boolean closed() {
        return this.closed;
    }

    /// Sets field index's text; false when it already had it.
    public boolean setText(final int index, final String text) {
        final Field field = this.field(index);
        if (this.closed) {
            throw new IllegalStateException("NPC editor is closed");
        }
        if (text.length() > field.maxLength) {
            throw new IllegalArgumentException("NPC editor text exceeds its limit");
        }
        if (field.text.equals(text)) {
            return false;
        }
        field.text = text;
        // The latest text replaces a queued one and moves to the queue's end.
        this.queued.remove(index);
        this.queued.put(index, new Update(field.update, text, 0));
        return true;
    }

    public String text(final int index) {
        return this.field(index).text;
    }

    public int maxLength(final int index) {
        return this.field(index).maxLength;
    }

    /// The queued updates in order; each is returned once.
    public List<Update> drainUpdates() {
        final List<Update> updates = List.copyOf(this.queued.values());
        this.queued.clear();
        return updates;
    }

    String responseId() {
        return this.responseId;
    }

    String page() {
        return this.pages.get(this.pageStack.peek());
    }

    int fieldCount() {
        return this.fields.size();
    }

    String fieldId(final int index) {
        return this.field(index).id;
    }

    int skin() {
        return this.skin;
    }

    private Field field(final int index) {
        if (index < 0 || index >= this.fields.size()) {
            throw new IllegalArgumentException("NPC editor has no field " + index);
        }
        return this.fields.get(index);
    }

    private static final class Field {
        private final String id;
        private final int maxLength;
        private final RequestType update;
        private String text;

        private Field(final String id, final String text, final int maxLength, final RequestType update) {
            this.id = id;
            this.text = text;
            this.maxLength = maxLength;
            this.update = update;
        }
    }

    /// One NPC request: its type, its data (a text) and the action index it concerns.
    public record Update(RequestType type, String data, int actionIndex) {
    }

    /// Bedrock's NPC request types with their wire values.
    public enum RequestType {
        SET_ACTIONS(0),
        EXECUTE_ACTION(1),
        EXECUTE_CLOSING_COMMANDS(2),
        SET_NAME(3),
        SET_SKIN(4),
        SET_INTERACTION_TEXT(5),
        EXECUTE_OPENING_COMMANDS(6);

        private final int value;

        RequestType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        static RequestType named(final String name) {
            return RequestType.valueOf(name.toUpperCase(Locale.ROOT));
        }
    }
}
