/*
 * Manages the resource and behavior packs of a Realm slot. fetch loads the pack lists and keeps a
 * deep copy of the result in packs. It lists each entry of resourcePacks and behaviorPacks with
 * controls to move it up, pick a subpack variant or remove it. Every change edits a fresh deep
 * copy of packs and goes through save, which renumbers positions by array index before sending
 * both arrays. Subpack names come from manifests read out of local .mcpack archives. These are
 * cached by pack id, filled by add or variants, and read by VariantScreen.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmHubService;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmPack;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmTransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class BedrockRealmPacksScreen extends BedrockRealmPanelScreen {
    private final BedrockRealmHubService service;
    private final Predicate<String> can;
    private final Runnable changed;
    /**
     * Holds the last fetched pack lists. It stays null until the first fetch completes, which
     * add's validator checks.
     */
    private JsonObject packs;
    private final int slot;
    /**
     * A concurrent map because variants writes to it from a supplyAsync worker thread while the UI
     * thread reads it.
     */
    private final Map<String, BedrockRealmPack> manifests = new ConcurrentHashMap<>();

    BedrockRealmPacksScreen(BedrockRealmHubService service, int slot, Predicate<String> can, Runnable changed) {
        super("Realm packs");
        this.service = service;
        this.slot = slot;
        this.can = can;
        this.changed = changed;
        // Registered in the constructor so the base class sees it when init builds the global
        // button.
        global(new Control("Add pack", this.can.test("packs:edit"), this::add));
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        return service.packs().thenApply(response -> {
            packs = BedrockRealmData.result(response).deepCopy();
            List<Row> rows = new ArrayList<>();
            for (String kind : List.of("resourcePacks", "behaviorPacks")) {
                for (JsonElement value : BedrockRealmData.array(packs, kind)) {
                    if (!value.isJsonObject()) continue;
                    JsonObject pack = value.getAsJsonObject();
                    String id = BedrockRealmData.text(pack, "packId");
                    JsonObject localization = BedrockRealmData.object(pack, "localization");
                    String locale = BedrockRealmData.text(localization, "defaultLocale");
                    // The display name is read from
                    // localization.localeToPackText[defaultLocale].name. The row falls back to the
                    // pack id when that name is blank.
                    String name = BedrockRealmData.text(BedrockRealmData.object(BedrockRealmData.object(localization, "localeToPackText"), locale), "name");
                    // Row ids carry the list kind, so the same pack id appearing in both lists
                    // stays distinct. Move up is enabled only when the pack's position is above 0.
                    rows.add(row(kind + ":" + id, name.isBlank() ? id : name,
                            (kind.equals("resourcePacks") ? "Resources" : "Behavior") + " · Position " +
                                    BedrockRealmData.number(pack, "position") + " · Subpack " +
                                    BedrockRealmData.number(pack, "subpackIndex"),
                            new Control("Move up", can.test("packs:edit") && BedrockRealmData.number(pack, "position") > 0, () -> move(kind, id)),
                            new Control("Variant", can.test("packs:edit"), () -> variants(kind, id)),
                            new Control("Remove", can.test("packs:edit"), () -> confirm("Remove this pack?",
                                    "The Realm will no longer use this pack.", () -> {
                                        JsonObject next = packs.deepCopy();
                                        // Removes every object entry with this packId from the
                                        // copy. save then renumbers the entries that remain.
                                        BedrockRealmData.array(next, kind).asList().removeIf(item -> item.isJsonObject()
                                                && id.equals(BedrockRealmData.text(item.getAsJsonObject(), "packId")));
                                        return save(next);
                                    }, changed))));
                }
            }
            return List.copyOf(rows);
        });
    }

    private void add() {
        new BedrockRealmValueScreen("Add Realm pack", "", "Enter the full path of an exported .mcpack archive",
                2048, value -> {
                    // The path is rejected until the pack lists have loaded. Path.of throws a
                    // RuntimeException on a malformed path, which counts as invalid here.
                    try { return packs != null && Files.isRegularFile(Path.of(value)); } catch (RuntimeException error) { return false; }
                }, value -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return BedrockRealmPack.read(Path.of(value));
                    } catch (IOException error) {
                        // Wraps the IOException so the future fails with it and the value screen
                        // can report the error.
                        throw new CompletionException(error);
                    }
                }).thenCompose(manifest -> service.uploadPacks(slot).thenCompose(response -> BedrockRealmTransfer.uploadPack(response,
                        Path.of(value))).thenCompose(ignored -> {
                    JsonObject next = packs.deepCopy();
                    var values = BedrockRealmData.array(next, manifest.kind());
                    // Any existing entry with the same pack id is removed first, so adding a pack
                    // again replaces it. The new settings are then appended with the current size
                    // as position, so a list of two packs gives position 2.
                    values.asList().removeIf(item -> item.isJsonObject()
                            && manifest.id().equals(BedrockRealmData.text(item.getAsJsonObject(), "packId")));
                    values.add(manifest.settings(values.size()));
                    next.add(manifest.kind(), values);
                    // The manifest is cached only after the save succeeds.
                    return save(next).thenRun(() -> manifests.put(manifest.id(), manifest));
                })), () -> {
            changed.run();
            reload();
        }).open(this);
    }

    private void variants(String kind, String id) {
        // A cached manifest opens the variant list straight away. Otherwise the user must first
        // supply the pack's archive.
        if (manifests.containsKey(id)) {
            new VariantScreen(kind, id).open(this);
            return;
        }
        new BedrockRealmValueScreen("Pack variants", "", "Enter the full path of this pack's .mcpack archive",
                2048, value -> {
                    try { return Files.isRegularFile(Path.of(value)); } catch (RuntimeException error) { return false; }
                }, value -> CompletableFuture.supplyAsync(() -> {
                    try {
                        var manifest = BedrockRealmPack.read(Path.of(value));
                        // An archive with a different pack id fails the future before anything is
                        // cached.
                        if (!manifest.id().equals(id)) throw new IOException("This archive belongs to a different pack");
                        manifests.put(id, manifest);
                        return manifest;
                    } catch (IOException error) {
                        throw new CompletionException(error);
                    }
                }), () -> new VariantScreen(kind, id).open(this)).open(this);
    }

    /**
     * Lists "Default" with index -1, followed by each subpack of the cached manifest at its index.
     * Selecting one sets subpackIndex on a copy of packs and saves it.
     */
    private final class VariantScreen extends BedrockRealmPanelScreen {
        private final String kind;
        private final String id;

        VariantScreen(String kind, String id) {
            super("Pack variants");
            this.kind = kind;
            this.id = id;
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            // The manifest is present, because this screen is opened only after manifests holds
            // this id.
            var manifest = manifests.get(id);
            List<Row> rows = new ArrayList<>();
            rows.add(variant(-1, "Default"));
            for (int index = 0; index < manifest.subpacks().size(); index++) {
                rows.add(variant(index, manifest.subpacks().get(index)));
            }
            return CompletableFuture.completedFuture(List.copyOf(rows));
        }

        private Row variant(int index, String name) {
            return row(Integer.toString(index), name, "", new Control("Select", true, () -> mutate(() -> {
                JsonObject next = packs.deepCopy();
                find(next, kind, id).addProperty("subpackIndex", index);
                return save(next);
            }, () -> {
                // On success the variant screen closes and the outer pack list reloads, since
                // mutate would otherwise reload only this inner screen.
                changed.run();
                onClose();
                BedrockRealmPacksScreen.this.reload();
            })));
        }
    }

    /**
     * Sorts a copy of the list by position and swaps the pack with the entry before it. For
     * example, with positions 0, 1 and 2 and the pack at index 2, it moves to index 1, and save
     * then gives it position 1. If the pack is first or absent, nothing is swapped but the list is
     * still saved.
     */
    private void move(String kind, String id) {
        JsonObject next = packs.deepCopy();
        JsonArray values = BedrockRealmData.array(next, kind);
        values.asList().sort(Comparator.comparingLong(value -> BedrockRealmData.number(value.getAsJsonObject(), "position")));
        for (int i = 1; i < values.size(); i++) {
            if (id.equals(BedrockRealmData.text(values.get(i).getAsJsonObject(), "packId"))) {
                JsonElement previous = values.get(i - 1);
                values.set(i - 1, values.get(i));
                values.set(i, previous);
                break;
            }
        }
        mutate(() -> save(next), changed);
    }

    /**
     * Rewrites the position of each entry in both lists to its array index, changing the passed
     * object in place. This keeps positions gap-free after removals and swaps.
     */
    private CompletableFuture<JsonObject> save(JsonObject packs) {
        for (String kind : List.of("resourcePacks", "behaviorPacks")) {
            JsonArray values = BedrockRealmData.array(packs, kind);
            for (int i = 0; i < values.size(); i++) values.get(i).getAsJsonObject().addProperty("position", i);
        }
        return service.savePacks(BedrockRealmData.array(packs, "resourcePacks"), BedrockRealmData.array(packs, "behaviorPacks"));
    }

    /**
     * Throws NoSuchElementException when no entry matches. The call runs inside mutate's operation
     * supplier, where that exception is caught and shown as a toast.
     */
    private static JsonObject find(JsonObject packs, String kind, String id) {
        return BedrockRealmData.array(packs, kind).asList().stream()
                .filter(value -> value.isJsonObject() && id.equals(BedrockRealmData.text(value.getAsJsonObject(), "packId")))
                .map(JsonElement::getAsJsonObject).findFirst().orElseThrow();
    }
}
