/*
 * Lists the saved backups of one Realm slot under a storage usage row, with restore, rename or
 * copy, and manage actions, each gated by a permission key tested through can. Each fetch stores
 * the latest Saves in a shared field and starts at most one background query for the live world's
 * size. That size decides whether the global "Save current world" button is enabled. Saving opens
 * ReplaceSavesScreen, where manual saves are toggled for replacement until saves.fits accepts the
 * save size, followed by a naming prompt that calls saveBackup or saveAutomaticBackup. Every
 * successful change runs changed and reloads this list.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData.Backup;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData.Saves;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmHubService;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmsError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

final class BedrockRealmSavesScreen extends BedrockRealmPanelScreen {
    private final BedrockRealmHubService service;
    private final Predicate<String> can;
    private final int slot;
    private final Runnable changed;
    /**
     * Null until a size query succeeds, and reset to null when one fails. ReplaceSavesScreen reads
     * null as -1.
     */
    private @Nullable Long currentSize;
    /**
     * fetch runs on every reload, so this flag keeps a second size query from starting while one
     * is still pending.
     */
    private boolean sizeLoading;
    /**
     * Empty placeholder with zero used and total, so nested screens have a Saves value before the
     * first fetch completes.
     */
    private Saves saves = new Saves(List.of(), 0L, 0L);

    BedrockRealmSavesScreen(
        final BedrockRealmHubService service,
        final int slot,
        final Predicate<String> can,
        final Runnable changed
    ) {
        super("World saves");
        this.service = service;
        this.slot = slot;
        this.can = can;
        this.changed = changed;
        // Starts disabled, because the world size is not known yet.
        global(new Control("Save current world", false, () -> save(null)));
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        // Started before the backup request, so both requests run at the same time.
        loadCurrentSize();
        return service.backups(slot).thenApply(response -> {
            // Kept in a field so ReplaceSavesScreen sees the most recently fetched list.
            saves = BedrockRealmData.saves(response);
            final List<Row> rows = new ArrayList<>();
            rows.add(row(
                "storage", "Save storage",
                BedrockRealmData.size(saves.used()) + " of " + BedrockRealmData.size(saves.total())
            ));
            // An unnamed backup falls back to "Automatic save" or "Manual save" as its title.
            for (final Backup backup : saves.backups()) {
                rows.add(row(
                    backup.id(),
                    backup.name().isBlank()
                        ? backup.automatic() ? "Automatic save" : "Manual save"
                        : backup.name(),
                    backup.date() + " · " + BedrockRealmData.size(backup.size()) + " expanded · "
                        + BedrockRealmData.size(backup.compressedSize()) + " stored" + (backup.automatic()
                        ? " · Automatic" : " · Manual"),
                    new Control("Restore", can.test("world:restore"), () -> confirm(
                        "Restore this save?",
                        "The active Realm world will be replaced with this save.",
                        () -> service.restoreBackup(slot, backup.id()), changed
                    )),
                    new Control(backup.automatic() ? "Save a copy" : "Rename", can.test("world:save_backup"), () -> {
                        // An automatic save gets "Save a copy" instead of "Rename", which runs the
                        // save flow with this backup as the source.
                        if (backup.automatic()) {
                            save(backup);
                        } else {
                            rename(backup);
                        }
                    }),
                    new Control("Manage", can.test("world:list_backups"), () -> new BackupScreen(backup).open(this))
                ));
            }
            return List.copyOf(rows);
        });
    }

    private void loadCurrentSize() {
        // Without save permission the disabled button from the constructor stays as it is.
        if (sizeLoading || !can.test("world:save_backup")) {
            return;
        }
        sizeLoading = true;
        // A disabled placeholder is shown while the query runs.
        global(new Control("Checking world size...", false, () -> save(null)));
        // The result may arrive off the client thread, so the field and button updates are handed
        // to Minecraft.execute.
        service.currentWorldSize(slot).whenComplete((size, error) -> Minecraft.getInstance().execute(() -> {
            sizeLoading = false;
            // A failure clears the size, which keeps the rebuilt button disabled.
            currentSize = error == null ? size : null;
            if (error != null) {
                showToast(BedrockRealmsError.describe(error));
            }
            // The size is appended only when one arrived, giving a label such as "Save current
            // world (…)".
            global(new Control(
                "Save current world" + (size == null ? "" : " (" + BedrockRealmData.size(size) + ")"),
                currentSize != null && can.test("world:save_backup"),
                () -> save(null)
            ));
        }));
    }

    /**
     * A per-backup panel offering download and permanent delete.
     */
    private final class BackupScreen extends BedrockRealmPanelScreen {
        private final Backup backup;

        BackupScreen(final Backup backup) {
            super("Manage save");
            this.backup = backup;
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            return CompletableFuture.completedFuture(List.of(
                row(
                    "download", "Download save", backup.date(),
                    new Control("Download", can.test("world:download"), () -> BedrockRealmWorldScreen.download(
                        this, () -> service.downloadBackup(slot, backup.id()), slot
                    ))
                ),
                row(
                    "delete", "Delete save", "This save will be permanently removed.",
                    new Control("Delete", can.test("world:delete_backup"), () -> confirm(
                        "Delete this save?", "This save will be permanently removed.",
                        () -> service.deleteBackup(slot, backup.id()), () -> {
                            // This order closes the manage panel first, so the reloaded outer list
                            // no longer shows the deleted save.
                            changed.run();
                            onClose();
                            BedrockRealmSavesScreen.this.reload();
                        }
                    ))
                )
            ));
        }
    }

    /**
     * The prompt is prefilled with the current name, passes 32 as its limit and rejects blank
     * names.
     */
    private void rename(final Backup backup) {
        new BedrockRealmValueScreen(
            "Rename save", backup.name(), "Enter a save name", 32, name -> !name.isBlank(),
            name -> service.renameBackup(slot, backup.id(), name), () -> {
                changed.run();
                reload();
            }
        ).open(this);
    }

    /**
     * A null source saves the live world. A non-null source copies that automatic backup.
     */
    private void save(final @Nullable Backup source) {
        new ReplaceSavesScreen(source).open(this);
    }

    private final class ReplaceSavesScreen extends BedrockRealmPanelScreen {
        /**
         * Ids of manual saves picked for replacement. A copy of this set is sent with the save
         * request.
         */
        private final Set<String> replacements = new HashSet<>();
        private final Backup source;

        ReplaceSavesScreen(final @Nullable Backup source) {
            super("Save world");
            this.source = source;
            // Disabled until fetch computes whether the save fits.
            global(new Control("Continue", false, this::name));
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            final List<Row> rows = new ArrayList<>();
            final long size = saveSize();
            // Recomputed on each reload, because toggling a replacement changes the space that
            // would be freed.
            final boolean fits = saves.fits(size, replacements);
            global(new Control("Continue", fits, this::name));
            rows.add(row(
                "info", "Save size: " + BedrockRealmData.size(size),
                fits ? "There is enough space. Continue to name your save."
                    : "Select manual saves to replace to free enough storage."
            ));
            for (final Backup backup : saves.backups()) {
                // Automatic saves and the backup being copied are never offered for replacement.
                if (backup.automatic() || source != null && source.id().equals(backup.id())) {
                    continue;
                }
                rows.add(row(
                    backup.id(), backup.name().isBlank() ? backup.date() : backup.name(),
                    replacements.contains(backup.id()) ? "Will be replaced" : "Keep save",
                    new Control("Select or keep", true, () -> {
                        // remove returns false when the id was absent, so the first click adds the
                        // id and a second click removes it.
                        if (!replacements.remove(backup.id())) {
                            replacements.add(backup.id());
                        }
                        reload();
                    })
                ));
            }
            return CompletableFuture.completedFuture(List.copyOf(rows));
        }

        // -1 when the current world size is not known yet
        private long saveSize() {
            // A copy uses the source's size, for example 500 from a 500-byte source. A live world
            // with an unknown size gives -1.
            return source != null ? source.size() : currentSize == null ? -1L : currentSize;
        }

        private void name() {
            // Checked again here so the naming prompt cannot open when the save would not fit.
            if (!saves.fits(saveSize(), replacements)) {
                return;
            }
            new BedrockRealmValueScreen(
                "Save world", source == null ? "" : source.name(), "Enter a name for this save", 32,
                name -> !name.isBlank(), name -> source == null
                    ? service.saveBackup(slot, name, Set.copyOf(replacements))
                    : service.saveAutomaticBackup(slot, source.id(), name, Set.copyOf(replacements)), () -> {
                    // The outer list is reloaded before this panel closes, so the user returns to
                    // fresh data.
                    changed.run();
                    BedrockRealmSavesScreen.this.reload();
                    onClose();
                }
            ).open(this);
        }
    }
}
