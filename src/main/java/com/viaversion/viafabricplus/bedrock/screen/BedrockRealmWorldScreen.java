/*
 * Lists each numbered slot of a Realm from the hub service's world data, with controls to replace
 * or download its world. Each control is enabled by the permission predicate passed in. Replacing
 * opens a value screen for a local archive path; once the upload finishes, it runs the changed
 * callback, reloads this list and shows a toast. Downloading is static so other screens can reuse
 * it with their own request supplier and parent.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmHubService;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmTransfer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// The worlds of a Realm's slots: replace a slot's world with an exported .mcworld archive, or download it.
final class BedrockRealmWorldScreen extends BedrockRealmPanelScreen {
    /**
     * Timestamp for the suggested download name, so downloads of the same slot made in different
     * seconds get distinct file names.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    private final BedrockRealmHubService service;
    private final Predicate<String> can;
    private final Runnable changed;

    BedrockRealmWorldScreen(final BedrockRealmHubService service, final Predicate<String> can, final Runnable changed) {
        super("Realm worlds");
        this.service = service;
        this.can = can;
        this.changed = changed;
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        return service.world().thenApply(world -> {
            // Used only to mark the matching slot as active in its subtitle.
            final long active = BedrockRealmData.number(world, "activeSlot");
            final List<Row> rows = new ArrayList<>();
            for (final JsonElement element : BedrockRealmData.array(world, "slots")) {
                if (!element.isJsonObject()) continue;
                final JsonObject slot = element.getAsJsonObject();
                final int id = (int) BedrockRealmData.number(slot, "slotId");
                // Slots with a non-positive id are skipped; the id becomes the row key and is
                // passed to the upload and download requests.
                if (id <= 0) continue;
                String name = "";
                try {
                    // The options field holds JSON as a string, so it is parsed a second time
                    // before slotName is read from it.
                    name = BedrockRealmData.text(JsonParser.parseString(BedrockRealmData.text(slot, "options")).getAsJsonObject(), "slotName");
                } catch (final RuntimeException ignored) {
                    // A slot without readable options keeps its number as its name
                }
                // A blank name falls back to "World 3" for slot 3, and if slot 3 is the active
                // slot its subtitle reads "Slot 3 · Active".
                rows.add(row(Integer.toString(id), name.isBlank() ? "World " + id : name,
                    "Slot " + id + (id == active ? " · Active" : ""),
                    new Control("Replace world", can.test("world:upload"), () -> upload(id)),
                    new Control("Download", can.test("world:download"), () -> download(this, () -> service.downloadWorld(id), id))
                ));
            }
            return List.copyOf(rows);
        });
    }

    private void upload(final int slot) {
        new BedrockRealmValueScreen(
            "Replace world", "", "Enter the full path of an exported .mcworld archive", 2048,
            value -> {
                try {
                    // The path must name an existing regular file; text that Path.of cannot parse
                    // throws, and the catch turns that into false so Save stays disabled.
                    return Files.isRegularFile(Path.of(value));
                } catch (final RuntimeException error) {
                    return false;
                }
            },
            value -> service.uploadWorld(slot).thenCompose(response -> BedrockRealmTransfer.upload(response, Path.of(value))),
            () -> {
                changed.run();
                reload();
                showToast(Component.literal("The world of slot " + slot + " was replaced."));
            }
        ).open(this);
    }

    /// Asks where to save a Realm world archive, then fetches its download address and downloads it there.
    static void download(final Screen parent, final Supplier<CompletableFuture<JsonObject>> request, final int slot) {
        // A mutable holder shared by the submit and success lambdas: the transfer's result is
        // stored here and later named in the toast.
        final AtomicReference<Path> saved = new AtomicReference<>();
        // Suggests gameDirectory/realms/realm-slot-<slot>-<stamp>.mcworld as an absolute path, so
        // the prompt opens with a usable value.
        final Path suggested = Minecraft.getInstance().gameDirectory.toPath().resolve("realms")
            .resolve("realm-slot-" + slot + "-" + STAMP.format(LocalDateTime.now()) + ".mcworld").toAbsolutePath();
        new BedrockRealmValueScreen(
            "Download world", suggested.toString(), "Enter the full path to save the .mcworld archive to", 2048,
            value -> {
                try {
                    // Save stays off for a blank path or one that already exists; unparsable text
                    // counts as invalid through the catch.
                    return !value.isBlank() && !Files.exists(Path.of(value));
                } catch (final RuntimeException error) {
                    return false;
                }
            },
            value -> request.get().thenCompose(response -> BedrockRealmTransfer.download(response, Path.of(value)))
                .thenAccept(saved::set),
            () -> showToast(Component.literal("World downloaded to " + saved.get()))
        ).open(parent);
    }
}
