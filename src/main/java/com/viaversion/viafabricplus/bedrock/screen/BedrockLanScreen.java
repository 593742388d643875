/*
 * Shows Bedrock worlds found on the local network and joins the selected one with a chosen login
 * mode. A scan runs in the background through `BedrockLanDiscovery.discover()`, and its result is
 * applied on the client thread. After each scan, `rebuildWidgets` rebuilds the `SlotList` from the
 * shared fields `worlds`, `scanning` and `scanFailed`. `tick` re-reads the focused entry every
 * tick and recomputes the join, login and refresh buttons from the world's transport, its accepted
 * auth modes and whether an account is signed in. Joining hands a `BedrockLanAddress` for the
 * world and the current `authMode` to `BedrockConnectionUtil.connectLan`.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanAddress;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanDiscovery;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanWorld;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPTextEntry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;

public final class BedrockLanScreen extends VFPScreen {

    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_lan");
    private static final int SECONDARY_COLOR = 0xFFB8B8B8;

    private List<BedrockLanWorld> worlds = List.of();
    private boolean scanning;
    private boolean scanFailed;
    /**
     * Counts the scans started so far; zero means no scan has run yet, and each completion is
     * checked against the value captured when its scan began.
     */
    private int scanGeneration;
    private SlotList list;
    private Button joinButton;
    private Button loginButton;
    private Button refreshButton;
    private BedrockLanWorld.AuthMode authMode = BedrockLanWorld.AuthMode.SELF_SIGNED;
    private BedrockLanWorld selectedWorld;

    public BedrockLanScreen() {
        super(TITLE, true);
    }

    @Override
    public void renderTitle(GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
    }

    @Override
    @SuppressWarnings("DataFlowIssue")
    protected void init() {
        // The list is recreated on every `init`, including the `rebuildWidgets` calls made after a
        // scan, so it always reflects the current scan fields.
        this.list = addRenderableWidget(new SlotList(this.minecraft, this.width, this.height, 60, 30, (this.font.lineHeight + 2) * 3));
        this.joinButton = Button.builder(Component.translatable("bedrock_lan.viafabricplus.join"),
                button -> join()).build();
        this.loginButton = Button.builder(Component.empty(), button -> toggleLogin()).build();
        this.refreshButton = Button.builder(Component.translatable("bedrock_lan.viafabricplus.refresh"),
                button -> scan()).build();
        addFooter(this.joinButton, this.loginButton, this.refreshButton);
        super.init();
        // Only the first `init` starts a scan; later re-inits such as a resize or a post-scan
        // rebuild reuse the existing results.
        if (this.scanGeneration == 0) scan();
    }

    @Override
    public void tick() {
        super.tick();
        BedrockLanWorld world = selected();
        // `authMode` is reset only when the selection changes, so a manual toggle survives until
        // another world is picked.
        if (world != this.selectedWorld) {
            this.selectedWorld = world;
            this.authMode = preferredMode(world);
        }
        boolean accountPresent = ViaFabricPlusBedrock.impl().account().get() != null;
        // A RakNet world passes the auth check in either mode, as long as ONLINE also has an
        // account. A NetherNet world must advertise support for the chosen mode. Joining is also
        // blocked while a connection already exists or the world is full.
        boolean canJoin = world != null && world.compatible(2193) && !world.full() && Minecraft.getInstance().getConnection() == null
                && (this.authMode == BedrockLanWorld.AuthMode.SELF_SIGNED && (world.transport() == BedrockLanWorld.Transport.RAKNET || world.acceptsSelfSignedAuth())
                || this.authMode == BedrockLanWorld.AuthMode.ONLINE && accountPresent && (world.transport() == BedrockLanWorld.Transport.RAKNET || world.acceptsOnlineAuth()));
        this.joinButton.active = canJoin;
        // For NetherNet the toggle is only offered when both modes are accepted and an account is
        // present; otherwise the preferred mode is the only usable one.
        this.loginButton.active = world != null && (world.transport() == BedrockLanWorld.Transport.RAKNET
                || accountPresent && world.acceptsOnlineAuth() && world.acceptsSelfSignedAuth());
        // A RakNet world in ONLINE mode with no account gets a separate label, because the toggle
        // is still enabled there but online login cannot succeed.
        this.loginButton.setMessage(Component.translatable(
                world != null && world.transport() == BedrockLanWorld.Transport.RAKNET && this.authMode == BedrockLanWorld.AuthMode.ONLINE && !accountPresent
                        ? "bedrock_lan.viafabricplus.try_offline_login"
                        : this.authMode == BedrockLanWorld.AuthMode.SELF_SIGNED
                        ? "bedrock_lan.viafabricplus.offline_login"
                        : "bedrock_lan.viafabricplus.xbox_login"
        ));
        this.refreshButton.active = !this.scanning;
    }

    @SuppressWarnings("DataFlowIssue")
    private void scan() {
        // Only one scan runs at a time; the refresh button is also disabled while `scanning` is
        // set.
        if (this.scanning) return;
        this.scanning = true;
        this.scanFailed = false;
        int generation = ++this.scanGeneration;
        // Passing the client as executor makes the callback run on the client thread, where the
        // screen fields and widgets may be touched.
        BedrockLanDiscovery.discover().whenCompleteAsync((results, error) -> {
            // Results from a scan whose generation is no longer the latest are dropped without
            // touching the screen.
            if (generation != this.scanGeneration) return;
            this.scanning = false;
            this.scanFailed = error != null;
            if (error == null) {
                // Only worlds passing `compatible(2193)` are kept, sorted by name ignoring case.
                // On error, the previous `worlds` list stays in place.
                this.worlds = results.stream()
                        .filter(world -> world.compatible(2193))
                        .sorted(Comparator.comparing(BedrockLanWorld::name, String.CASE_INSENSITIVE_ORDER))
                        .toList();
            } else {
                ViaFabricPlusBedrock.impl().logger().warn("Could not scan for Bedrock LAN worlds", error);
            }
            // Widgets are rebuilt only if this screen is still the one displayed.
            if (Minecraft.getInstance().gui.screen() == this) rebuildWidgets();
        }, Minecraft.getInstance());
        // Rebuilding right away makes an empty list show the scanning message while discovery
        // runs.
        rebuildWidgets();
    }

    private BedrockLanWorld selected() {
        // The selection is whichever entry holds focus; a text entry or no focus yields null.
        return this.list != null && this.list.getFocused() instanceof WorldEntry entry ? entry.world : null;
    }

    private BedrockLanWorld.AuthMode preferredMode(BedrockLanWorld world) {
        // With no world or a RakNet world, the default is ONLINE. A NetherNet world defaults to
        // SELF_SIGNED when it accepts it, otherwise ONLINE.
        if (world == null || world.transport() == BedrockLanWorld.Transport.RAKNET) return BedrockLanWorld.AuthMode.ONLINE;
        if (world.acceptsSelfSignedAuth()) return BedrockLanWorld.AuthMode.SELF_SIGNED;
        return BedrockLanWorld.AuthMode.ONLINE;
    }

    private void toggleLogin() {
        this.authMode = this.authMode == BedrockLanWorld.AuthMode.ONLINE ? BedrockLanWorld.AuthMode.SELF_SIGNED : BedrockLanWorld.AuthMode.ONLINE;
    }

    private void join() {
        BedrockLanWorld world = selected();
        // Double-clicking reaches here through `activate` without pressing the button, so the
        // button's enabled state from the last tick is checked again.
        if (world != null && this.joinButton.active) {
            BedrockConnectionUtil.connectLan(new BedrockLanAddress(world, this.authMode));
        }
    }

    /**
     * Builds its entries once in the constructor: one status line when no worlds are listed,
     * otherwise one `WorldEntry` per world.
     */
    private final class SlotList extends ActionList {

        private SlotList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int entryHeight) {
            super(minecraft, width, height, top, bottom, entryHeight);

            if (BedrockLanScreen.this.worlds.isEmpty()) {
                // The message depends on the state: scanning wins over failed, and failed wins
                // over empty.
                addEntry(new VFPTextEntry(Component.translatable(BedrockLanScreen.this.scanning
                        ? "bedrock_lan.viafabricplus.scanning"
                        : BedrockLanScreen.this.scanFailed
                        ? "bedrock_lan.viafabricplus.scan_failed"
                        : "bedrock_lan.viafabricplus.empty")));
            } else {
                BedrockLanScreen.this.worlds.forEach(world -> addEntry(new WorldEntry(world)));
            }
        }

        @Override
        protected boolean activate(VFPListEntry entry) {
            // Activating the status text does nothing and reports the event as unhandled.
            if (!(entry instanceof WorldEntry)) return false;
            BedrockLanScreen.this.join();
            return true;
        }

        @Override
        public int getRowWidth() {
            // Rows are capped at 352 pixels and keep a 10-pixel margin on each side on narrow
            // screens.
            return Math.min(352, this.width - 20);
        }
    }

    /**
     * Draws one world as two lines: the name and player count, then transport, version and the
     * responder's IP address in grey.
     */
    private static final class WorldEntry extends VFPListEntry {
        private final BedrockLanWorld world;

        private WorldEntry(BedrockLanWorld world) {
            this.world = world;
        }

        @Override
        public @NonNull Component getNarration() {
            return Component.literal(this.world.name() + ", " + this.world.version() + ", " + this.world.players() + "/" + this.world.maxPlayers());
        }

        @Override
        @SuppressWarnings("DataFlowIssue")
        public void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight) {
            Font font = Minecraft.getInstance().font;
            String players = this.world.players() + "/" + this.world.maxPlayers();
            String transport = this.world.transport() == BedrockLanWorld.Transport.NETHERNET ? "NetherNet" : "RakNet";
            String details = transport + "  •  " + this.world.version() + "  •  " + this.world.responder().getAddress().getHostAddress();
            // The name is cut to leave room for the player count plus a 22-pixel gap. For example,
            // with a 300-pixel entry and a 17-pixel count, it gets at most 261 pixels.
            graphics.text(font, font.plainSubstrByWidth(this.world.name(), entryWidth - font.width(players) - 22), 3, 4, 0xFFFFFFFF);
            graphics.text(font, players, entryWidth - font.width(players) - 3, 4, 0xFFFFFFFF);
            // The details line starts `lineHeight + 4` pixels below the first line and may use the
            // full width minus 3 pixels per side.
            graphics.text(font, font.plainSubstrByWidth(details, entryWidth - 6), 3, 3 + font.lineHeight + 4, SECONDARY_COLOR);
        }
    }
}
