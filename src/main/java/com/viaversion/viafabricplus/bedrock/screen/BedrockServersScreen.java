/*
 * Shows the featured server catalog in a scrolling list with Join, Details and Refresh buttons.
 * load starts the catalog and player-count requests, and once the catalog arrives it pings each
 * server with an address. All results are applied on the client thread and dropped if a newer load
 * has begun, which a generation counter tracks. Catalog results rebuild the widgets so the list is
 * recreated from servers, while counts and ping statuses go into maps that entries read each time
 * they draw. tick keeps the buttons in step with the selection, the join flag and the connection.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerCatalog;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerConnection;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerStatus;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPTextEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

/// The featured Bedrock servers: the catalog and its player counts need a signed-in account; servers with an address
/// are pinged for their players and latency.
public final class BedrockServersScreen extends VFPScreen {

    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_servers");
    private static final int SECONDARY_COLOR = 0xFFB8B8B8;

    private final @Nullable BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
    /**
     * Replaced as a whole by each successful load; ServerList builds its entries from it whenever
     * the widgets are rebuilt.
     */
    private List<BedrockServerCatalog.Server> servers = List.of();
    /**
     * Player counts keyed by experience id, shown only for servers that have no ping status.
     */
    private Map<String, Integer> counts = Map.of();
    /**
     * Ping results keyed by server id; cleared when a new catalog arrives and filled in as pings
     * answer.
     */
    private final Map<String, BedrockServerStatus.Status> statuses = new HashMap<>();
    private boolean loading;
    private boolean failed;
    private boolean joining;
    /**
     * Incremented at the start of each load; callbacks compare their captured value with it, so
     * late answers from an older load are ignored. Zero means no load has started yet.
     */
    private int generation;
    private ServerList list;
    private Button joinButton;
    private Button detailsButton;
    private Button refreshButton;

    public BedrockServersScreen() {
        super(TITLE, true);
    }

    @Override
    public void renderTitle(GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
    }

    @Override
    protected void init() {
        // The list is recreated on every init from the screen's current state, which is how the
        // loading and failure messages change after rebuildWidgets. Each row is three text lines
        // tall.
        this.list = addRenderableWidget(new ServerList(this.minecraft, this.width, this.height, 60, 30, (this.font.lineHeight + 2) * 3));
        this.joinButton = Button.builder(Component.translatable("bedrock_servers.viafabricplus.join"), button -> join()).build();
        this.detailsButton = Button.builder(Component.translatable("bedrock_servers.viafabricplus.details"), button -> details()).build();
        this.refreshButton = Button.builder(Component.translatable("bedrock_servers.viafabricplus.refresh"), button -> load()).build();
        addFooter(this.joinButton, this.detailsButton, this.refreshButton);
        super.init();
        // Only the first init starts a load; later inits, such as after a resize or a rebuild,
        // reuse the data already fetched.
        if (this.generation == 0) load();
    }

    @Override
    public void tick() {
        super.tick();
        BedrockServerCatalog.Server server = selected();
        // A server with an address can be joined without an account; one without an address needs
        // the account.
        this.joinButton.active = server != null && !this.joining && Minecraft.getInstance().getConnection() == null
                && (server.hasAddress() || this.account != null);
        this.detailsButton.active = server != null;
        this.refreshButton.active = this.account != null && !this.loading;
    }

    private void load() {
        // A load is refused while the catalog request is still pending, so the generation moves on
        // only after it answers.
        if (this.account == null || this.loading) return;
        this.loading = true;
        this.failed = false;
        int generation = ++this.generation;
        // With the Minecraft instance as executor, the handler runs on the client thread, where
        // the fields and widgets are changed.
        BedrockServerCatalog.load(this.account).whenCompleteAsync((servers, error) -> {
            if (generation != this.generation) return;
            this.loading = false;
            this.failed = error != null;
            if (error == null) {
                this.servers = servers;
                this.statuses.clear();
                // Only servers with an address are pinged; the rest depend on the player counts.
                servers.stream().filter(BedrockServerCatalog.Server::hasAddress).forEach(server -> ping(generation, server));
            } else {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load the Bedrock servers", error);
            }
            refresh();
        }, Minecraft.getInstance());
        // The counts only add to the rows, which read them when drawn: a failure leaves the servers without them
        BedrockServerCatalog.playerCounts(this.account).whenCompleteAsync((counts, error) -> {
            if (generation != this.generation) return;
            if (error == null) {
                this.counts = counts;
            } else {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load the Bedrock server player counts", error);
            }
        }, Minecraft.getInstance());
        // Rebuilds right away so the list shows the loading message while the requests run.
        refresh();
    }

    private void ping(int generation, BedrockServerCatalog.Server server) {
        BedrockServerStatus.ping(server).whenCompleteAsync((status, error) -> {
            // A null status is dropped, leaving the row on its player count or blank.
            if (generation != this.generation || status == null) return;
            this.statuses.put(server.id(), status);
        }, Minecraft.getInstance());
    }

    private void refresh() {
        // Widgets are rebuilt only while this screen is shown; if the player has left, the next
        // init picks up the new data.
        if (Minecraft.getInstance().gui.screen() == this) rebuildWidgets();
    }

    private BedrockServerCatalog.Server selected() {
        // The focused entry is the selection; the text entry shown when there are no servers gives
        // null.
        return this.list != null && this.list.getFocused() instanceof ServerEntry entry ? entry.server : null;
    }

    private void join() {
        BedrockServerCatalog.Server server = selected();
        // Checks the enabled state computed in tick, so activating a row obeys the same rules as
        // the button.
        if (server == null || !this.joinButton.active) return;
        this.joining = true;
        BedrockServerConnection.join(this.account, server).whenCompleteAsync((ignored, error) -> {
            // The join flag is cleared on success and on failure; a failure also logs the error
            // and shows a toast naming the server.
            this.joining = false;
            if (error != null) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not join the Bedrock server", error);
                showToast(Component.translatable("bedrock_servers.viafabricplus.join_failed", server.name()));
            }
        }, Minecraft.getInstance());
    }

    private void details() {
        BedrockServerCatalog.Server server = selected();
        if (server != null) new DetailsScreen(server).open(this);
    }

    private final class ServerList extends ActionList {

        private ServerList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int entryHeight) {
            super(minecraft, width, height, top, bottom, entryHeight);
            BedrockServersScreen screen = BedrockServersScreen.this;
            // With no servers, a single text entry says why, in this order of precedence: no
            // account, loading, load failed, or an empty catalog.
            if (screen.servers.isEmpty()) {
                addEntry(new VFPTextEntry(Component.translatable(screen.account == null
                        ? "bedrock_servers.viafabricplus.sign_in"
                        : screen.loading
                        ? "bedrock_servers.viafabricplus.loading"
                        : screen.failed
                        ? "bedrock_servers.viafabricplus.load_failed"
                        : "bedrock_servers.viafabricplus.empty")));
            } else {
                screen.servers.forEach(server -> addEntry(new ServerEntry(server)));
            }
        }

        @Override
        protected boolean activate(VFPListEntry entry) {
            // Only server rows join; the lone text entry reports that it was not handled.
            if (!(entry instanceof ServerEntry)) return false;
            BedrockServersScreen.this.join();
            return true;
        }

        @Override
        public int getRowWidth() {
            return Math.min(400, this.width - 20);
        }
    }

    private final class ServerEntry extends VFPListEntry {
        private final BedrockServerCatalog.Server server;

        private ServerEntry(BedrockServerCatalog.Server server) {
            this.server = server;
        }

        private String players() {
            BedrockServerStatus.Status status = BedrockServersScreen.this.statuses.get(this.server.id());
            // A ping result wins over the catalog count, e.g. "12/100  45 ms"; with neither, the
            // column is empty.
            if (status != null) return status.players() + "/" + status.maxPlayers() + "  " + status.latencyMillis() + " ms";
            Integer count = BedrockServersScreen.this.counts.get(this.server.experienceId());
            return count == null ? "" : Integer.toString(count);
        }

        @Override
        public @NonNull Component getNarration() {
            return Component.literal(this.server.name() + ", " + this.server.creator() + ", " + players());
        }

        @Override
        public void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight) {
            Font font = Minecraft.getInstance().font;
            String players = players();
            // The name is cut to leave room for the player text plus a 22-pixel gap, and the
            // player text is right-aligned 3 pixels from the edge; creator and description fill
            // the next two lines.
            graphics.text(font, font.plainSubstrByWidth(this.server.name(), entryWidth - font.width(players) - 22), 3, 4, 0xFFFFFFFF);
            graphics.text(font, players, entryWidth - font.width(players) - 3, 4, 0xFFFFFFFF);
            graphics.text(font, font.plainSubstrByWidth(this.server.creator(), entryWidth - 6), 3, 3 + font.lineHeight + 2, SECONDARY_COLOR);
            graphics.text(font, font.plainSubstrByWidth(this.server.description(), entryWidth - 6), 3, 3 + (font.lineHeight + 2) * 2, SECONDARY_COLOR);
        }
    }

    /// What the catalog tells of a server: its description, news and activities.
    private static final class DetailsScreen extends VFPScreen {
        private final BedrockServerCatalog.Server server;

        private DetailsScreen(BedrockServerCatalog.Server server) {
            super(Component.literal(server.name()), true);
            this.server = server;
        }

        @Override
        public void renderTitle(GuiGraphicsExtractor graphics) {
            super.renderTitle(graphics);
            graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
        }

        @Override
        protected void init() {
            // The details are flattened into pre-wrapped lines, with a blank line before the news
            // and before each activity; each line becomes one text entry in a list of one-line
            // rows.
            List<String> lines = new ArrayList<>();
            wrap(lines, this.server.creator());
            wrap(lines, this.server.description());
            // The news block appears if either its title or its text is non-blank.
            if (!this.server.newsTitle().isBlank() || !this.server.news().isBlank()) {
                lines.add("");
                wrap(lines, this.server.newsTitle());
                wrap(lines, this.server.news());
            }
            for (BedrockServerCatalog.Activity activity : this.server.activities()) {
                lines.add("");
                wrap(lines, activity.title() + (activity.subtitle().isBlank() ? "" : " - " + activity.subtitle()));
                wrap(lines, activity.description());
            }
            addRenderableWidget(new ActionList(this.minecraft, this.width, this.height, 50, 30, this.font.lineHeight + 2) {
                {
                    lines.forEach(line -> addEntry(new VFPTextEntry(Component.literal(line))));
                }

                @Override
                public int getRowWidth() {
                    return Math.min(400, this.width - 20);
                }
            });
            super.init();
        }

        private void wrap(List<String> lines, String text) {
            // Matches the list's row width, minus a 6-pixel inner margin.
            int width = Math.min(400, this.width - 20) - 6;
            // Each line break starts a new paragraph; blank paragraphs are dropped.
            for (String paragraph : text.split("\\R")) {
                if (paragraph.isBlank()) continue;
                String rest = paragraph.strip();
                while (!rest.isEmpty()) {
                    String line = this.font.plainSubstrByWidth(rest, width);
                    // If the text had to be cut and the fitted part has a space after its first
                    // character, the line breaks at the last space; otherwise it breaks at the
                    // width limit, mid-word if needed.
                    int cut = line.length() < rest.length() && line.lastIndexOf(' ') > 0 ? line.lastIndexOf(' ') : line.length();
                    // If nothing fits, one character is still taken so the loop always advances; a
                    // glyph wider than the whole row ends up on its own line.
                    if (cut == 0) cut = Math.min(1, rest.length());
                    lines.add(rest.substring(0, cut));
                    // Stripping removes the space at the break, so the next line does not start
                    // with it.
                    rest = rest.substring(cut).strip();
                }
            }
        }
    }
}
