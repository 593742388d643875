/*
 * Shows the settings of the Realm's active world slot and lets users with edit permission change
 * them. fetch loads the world and finds the slot whose slotId equals activeSlot. It parses that
 * slot's "options" string as JSON and keeps both world and options as state that later edits read.
 * Rows come from whitelisted top-level primitive options, then from each worldSettings entry
 * holding a "value", and each group is sorted by key. edit either flips a boolean after a
 * confirmation or opens a value screen for numbers and text. In both cases it saves a changed deep
 * copy of options together with the world's name and motd.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmHubService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

final class BedrockRealmOptionsScreen extends BedrockRealmPanelScreen {
    /**
     * Only these top-level keys get rows. Other keys are still sent back unchanged, because each
     * edit copies the whole options object.
     */
    private static final Set<String> OPTIONS = Set.of("slotName", "gameMode", "difficulty", "cheatsAllowed", "forceGameMode", "texturePacksRequired");
    private final BedrockRealmHubService service;
    private final Predicate<String> can;
    private final Runnable changed;
    private JsonObject world;
    private JsonObject options;

    BedrockRealmOptionsScreen(BedrockRealmHubService service, Predicate<String> can, Runnable changed) {
        super("World settings");
        this.service = service;
        this.can = can;
        this.changed = changed;
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        return service.world().thenApply(world -> {
            this.world = world;
            // Reset before the slot search, so an empty object remains when no slot matches
            // activeSlot.
            options = new JsonObject();
            for (JsonElement element : BedrockRealmData.array(world, "slots")) {
                JsonObject slot = element.getAsJsonObject();
                if (BedrockRealmData.number(slot, "slotId") == BedrockRealmData.number(world, "activeSlot")) {
                    // The slot stores its options as a JSON string, not as a nested object, so it
                    // is parsed here.
                    options = JsonParser.parseString(BedrockRealmData.text(slot, "options")).getAsJsonObject();
                    break;
                }
            }
            List<Row> rows = new ArrayList<>();
            // Plain options are added first and world rules after them, so the two groups never
            // mix even though each is sorted by key.
            options.entrySet().stream().filter(entry -> OPTIONS.contains(entry.getKey()) && entry.getValue().isJsonPrimitive())
                    .sorted(Map.Entry.comparingByKey()).forEach(entry -> rows.add(option(entry.getKey(), entry.getValue(), false)));
            BedrockRealmData.object(options, "worldSettings").entrySet().stream()
                    .filter(entry -> entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("value"))
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> rows.add(option(entry.getKey(), entry.getValue().getAsJsonObject().get("value"), true)));
            return List.copyOf(rows);
        });
    }

    private Row option(String key, JsonElement value, boolean rule) {
        // Only inserts a space at lower-to-upper case boundaries. For example, "cheatsAllowed"
        // becomes "cheats Allowed".
        String label = key.replaceAll("([a-z])([A-Z])", "$1 $2");
        // The "rule:" and "option:" prefixes keep row ids distinct when a rule and an option share
        // a key. The Change action is enabled only when the "game_settings:edit" permission test
        // passes.
        return row(rule ? "rule:" + key : "option:" + key, label, value.getAsString(),
                new Control("Change", can.test("game_settings:edit"), () -> edit(key, value, rule)));
    }

    private void edit(String key, JsonElement value, boolean rule) {
        // A boolean needs no input: the copy gets the negated value, so true becomes false. The
        // options field itself stays as fetched until the next reload.
        if (value.getAsJsonPrimitive().isBoolean()) {
            JsonObject updated = options.deepCopy();
            if (rule) BedrockRealmData.object(BedrockRealmData.object(updated, "worldSettings"), key)
                    .addProperty("value", !value.getAsBoolean());
            else updated.addProperty(key, !value.getAsBoolean());
            confirm("Change " + key + "?", "The active world may restart to apply this setting.",
                    () -> service.saveWorldOptions(BedrockRealmData.text(world, "name"), BedrockRealmData.text(world, "motd"), updated), changed);
        } else {
            boolean numeric = value.getAsJsonPrimitive().isNumber();
            // Sets the upper bound for numeric input: gameMode allows 0 to 2, difficulty 0 to 3,
            // playersSleepingPercentage 0 to 100, and any other number up to Integer.MAX_VALUE.
            // Text values only need to be non-blank.
            int max = key.equals("gameMode") ? 2 : key.equals("difficulty") ? 3 : key.equals("playersSleepingPercentage") ? 100 : Integer.MAX_VALUE;
            new BedrockRealmValueScreen(key.replaceAll("([a-z])([A-Z])", "$1 $2"), value.getAsString(),
                    numeric ? "Enter a number from 0 to " + max : "Enter a world name", numeric ? 10 : 32,
                    input -> numeric ? integer(input, 0, max) : !input.isBlank(), input -> {
                        JsonObject updated = options.deepCopy();
                        // A rule's new value goes under worldSettings.<key>.value. parseInt cannot
                        // fail here, because the validator already accepted the input through
                        // integer.
                        if (rule) BedrockRealmData.object(BedrockRealmData.object(updated, "worldSettings"), key).add("value", numeric ? new JsonPrimitive(Integer.parseInt(input)) : new JsonPrimitive(input));
                        else if (numeric) updated.addProperty(key, Integer.parseInt(input));
                        else updated.addProperty(key, input);
                        return service.saveWorldOptions(BedrockRealmData.text(world, "name"), BedrockRealmData.text(world, "motd"), updated);
                    }, () -> {
                        // This success path does not go through mutate, so it runs the changed
                        // callback and reloads the list itself.
                        changed.run();
                        reload();
                    }).open(this);
        }
    }

    /**
     * Returns true only when the input parses as an int inside min to max, both ends included. For
     * example, "3" with max 3 passes, while "4", "abc", a blank string or an int overflow all give
     * false.
     */
    static boolean integer(String input, int min, int max) {
        try {
            int value = Integer.parseInt(input);
            return value >= min && value <= max;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
