/*
 * Base for the Realm panels: a scrolling list of rows, each with up to three actions shown as
 * footer buttons for the focused row, plus Refresh and an optional global button. Subclasses
 * supply fetch. reload runs fetch and mutate runs a change, each guarded by the loading and busy
 * flags. Both finish on the client thread through Minecraft.execute, where the rows are replaced
 * or an error toast is shown. populate rebuilds the list from rows and keeps both the focused row,
 * matched by id, and the scroll position.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmsError;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPTextEntry;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

abstract class BedrockRealmPanelScreen extends VFPScreen {
    /**
     * run is invoked only when enabled is true and no change is in flight.
     */
    record Control(String label, boolean enabled, Runnable run) {}
    /**
     * The id is used to restore focus after each rebuild, so it should be unique within one panel.
     */
    record Row(String id, String title, String detail, List<Control> controls) {}

    private @Nullable List<Row> rows;
    private boolean loading;
    private boolean failed;
    private boolean busy;
    private PanelList list;
    /**
     * Only the first three controls of a row can ever be reached from the footer.
     */
    private final Button[] controls = new Button[3];
    private Button refresh;
    private @Nullable Control global;
    private @Nullable Button globalButton;

    BedrockRealmPanelScreen(String title) {
        super(Component.literal(title), true);
    }

    protected abstract CompletableFuture<List<Row>> fetch();
    /**
     * Must be called before init, as the constructors of subclasses do, because init builds the
     * global button from this field.
     */
    protected void global(Control control) { global = control; }
    protected Row row(String id, String title, String detail, Control... controls) {
        return new Row(id, title, detail, List.of(controls));
    }

    @Override
    protected void init() {
        list = addRenderableWidget(new PanelList());
        for (int i = 0; i < controls.length; i++) {
            int index = i;
            controls[i] = Button.builder(Component.empty(), button -> activate(index)).build();
        }
        refresh = Button.builder(Component.literal("Refresh"), button -> reload()).build();
        addFooter(controls[0], controls[1], controls[2], refresh);
        // Adds a 200-pixel-wide button centred below the title. Its click repeats the enabled and
        // busy checks, because tick updates the button's state only once per tick.
        globalButton = global == null ? null : addRenderableWidget(Button.builder(Component.literal(global.label()), button -> {
            if (!busy && global != null && global.enabled()) {
                global.run().run();
            }
        }).pos(width / 2 - 100, 56).size(200, 20).build());
        populate();
        super.init();
        // Only the first init with no data starts a fetch. Later inits, such as returning from a
        // confirm screen, reuse the rows, and a failed load waits for Refresh.
        if (rows == null && !loading && !failed) reload();
    }

    @Override
    public void tick() {
        super.tick();
        // Each tick fits the footer buttons to the focused row. A text entry or no focus hides all
        // three buttons.
        Row selected = list.getFocused() instanceof Entry entry ? entry.row : null;
        for (int i = 0; i < controls.length; i++) {
            Control control = selected == null || selected.controls().size() <= i ? null : selected.controls().get(i);
            controls[i].visible = control != null;
            controls[i].active = control != null && control.enabled() && !busy;
            if (control != null) controls[i].setMessage(Component.literal(control.label()));
        }
        refresh.active = !loading && !busy;
        if (globalButton != null && global != null) {
            globalButton.active = global.enabled() && !busy;
            globalButton.setMessage(Component.literal(global.label()));
        }
    }

    @Override
    public void renderTitle(GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(font, title, width / 2, 32, 0xFFFFFFFF);
    }

    protected final void reload() {
        // Overlapping requests are ignored, and no reload starts while a change is in flight.
        if (loading || busy) return;
        loading = true;
        // Shows "Loading..." only when no rows exist yet. Otherwise the old rows stay visible
        // during the fetch.
        populate();
        CompletableFuture<List<Row>> request;
        try {
            request = fetch();
        } catch (RuntimeException error) {
            loading = false;
            failed = true;
            showToast(BedrockRealmsError.describe(error));
            populate();
            return;
        }
        request
                .whenComplete((rows, error) -> Minecraft.getInstance().execute(() -> {
                    loading = false;
                    failed = error != null;
                    if (error != null) showToast(BedrockRealmsError.describe(error));
                    else this.rows = rows;
                    populate();
                }));
    }

    /**
     * Runs success and then reload only when the operation's future completes without error. busy
     * is cleared first, because reload would otherwise return early.
     */
    protected final void mutate(Supplier<CompletableFuture<?>> operation, Runnable success) {
        if (busy) return;
        busy = true;
        try {
            operation.get().whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                busy = false;
                if (error != null) showToast(BedrockRealmsError.describe(error));
                else {
                    success.run();
                    reload();
                }
            }));
        } catch (RuntimeException error) {
            busy = false;
            showToast(BedrockRealmsError.describe(error));
        }
    }

    protected final void confirm(String title, String description, Supplier<CompletableFuture<?>> operation, Runnable success) {
        // Returns to this panel before running the change, so mutate's later callbacks update the
        // visible screen.
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.gui.setScreen(this);
            if (confirmed) mutate(operation, success);
        }, Component.literal(title), Component.literal(description)));
    }

    private void activate(int index) {
        // Does nothing while busy, when no row entry has focus, or when the focused row lacks a
        // control at this index.
        if (busy || !(list.getFocused() instanceof Entry entry) || entry.row.controls().size() <= index) return;
        Control control = entry.row.controls().get(index);
        if (control.enabled()) control.run().run();
    }

    /**
     * Does nothing before init has created the list.
     */
    private void populate() {
        if (list == null) return;
        String selected = list.getFocused() instanceof Entry entry ? entry.row.id() : "";
        double scroll = list.scrollAmount();
        list.clear();
        if (rows == null) list.append(new VFPTextEntry(Component.literal(loading ? "Loading..." : "Select Refresh to retry.")));
        else if (rows.isEmpty()) list.append(new VFPTextEntry(Component.literal("No entries yet.")));
        else for (Row row : rows) {
            Entry entry = new Entry(row);
            list.append(entry);
            if (row.id().equals(selected)) list.setFocused(entry);
        }
        list.setScrollAmount(scroll);
    }

    private final class PanelList extends ActionList {
        PanelList() {
            super(BedrockRealmPanelScreen.this.minecraft, BedrockRealmPanelScreen.this.width, BedrockRealmPanelScreen.this.height, 84, 30, 40);
        }

        void clear() { clearEntries(); }
        void append(VFPListEntry entry) { addEntry(entry); }

        @Override
        public int getRowWidth() {
            // Rows are at most 600 pixels wide and leave a 20-pixel margin on narrow screens.
            return Math.min(600, width - 20);
        }

        /**
         * Activating an entry triggers its first control through the same checks as the first
         * footer button.
         */
        @Override
        protected boolean activate(VFPListEntry entry) {
            BedrockRealmPanelScreen.this.activate(0);
            return true;
        }
    }

    private final class Entry extends VFPListEntry {
        private final Row row;

        Entry(Row row) {
            this.row = row;
        }

        @Override
        public @NonNull Component getNarration() {
            return Component.literal(row.title() + ": " + row.detail());
        }

        @Override
        public void mappedRender(GuiGraphicsExtractor graphics, int width, int height) {
            // The focused row's title is drawn in blue and the others in white. The detail is cut
            // to fit the row width minus 14 pixels of padding.
            graphics.text(Minecraft.getInstance().font, row.title(), 7, 5, BedrockRealmPanelScreen.this.list.getFocused() == this ? 0xFF58A6FF : 0xFFFFFFFF);
            graphics.text(Minecraft.getInstance().font, Minecraft.getInstance().font.plainSubstrByWidth(row.detail(), width - 14), 7, 19, 0xFFC9C9C9);
        }
    }
}
