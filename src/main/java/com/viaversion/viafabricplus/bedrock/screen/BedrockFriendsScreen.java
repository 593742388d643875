/*
 * Shows the party, friends' worlds and friends for the account captured when the screen was made,
 * with footer buttons to join, follow the party host and refresh. load asks for a party refresh
 * and fetches worlds and friends together. The results are applied on the client thread only if
 * the generation is unchanged, then rebuildWidgets makes FriendList rebuild its entries from the
 * latest lists. tick recomputes every button's state from the focused entry, the last polled party
 * and the join flags. join resolves the world's handle, leaves the current world, records the
 * party destination and connects over NetherNet.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.friends.BedrockFriendsService;
import com.viaversion.viafabricplus.bedrock.friends.BedrockXboxError;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyDestination;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyService;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyTravel;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPTextEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.xbl.model.XblUserProfile;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

/// Xbox friends, the worlds they host, and the party: join a friend's world, join the party host's destination or
/// travel with the host automatically. Usable while in a world: a join leaves the current one first.
public final class BedrockFriendsScreen extends VFPScreen {

    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_friends");
    private static final int SECONDARY_COLOR = 0xFFB8B8B8;
    private static final int HEADER_COLOR = 0xFF58A6FF;

    /**
     * Read once at construction; signing in or out later is not picked up by this screen.
     */
    private final @Nullable BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
    /**
     * Empty until the first successful load; a failed load keeps the previous lists.
     */
    private List<BedrockFriendsService.World> worlds = List.of();
    private List<BedrockFriendsService.Friend> friends = List.of();
    private boolean loading;
    private boolean failed;
    private boolean joining;
    /**
     * Zero means never loaded, so only the first init fetches; each load raises it so older
     * results are discarded.
     */
    private int generation;
    private FriendList list;
    private Button joinButton;
    private Button joinHostButton;
    private Button travelButton;
    private Button refreshButton;

    public BedrockFriendsScreen() {
        super(TITLE, true);
    }

    @Override
    public void renderTitle(GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
    }

    @Override
    protected void init() {
        // Rows hold two text lines: with a 9 px font each row is (9 + 2) * 2 + 2 = 24 px.
        this.list = addRenderableWidget(new FriendList(this.minecraft, this.width, this.height, 60, 30, (this.font.lineHeight + 2) * 2 + 2));
        this.joinButton = Button.builder(Component.translatable("bedrock_friends.viafabricplus.join"), button -> join()).build();
        this.joinHostButton = Button.builder(Component.translatable("bedrock_friends.viafabricplus.join_host"),
                button -> BedrockPartyTravel.joinHost()).build();
        this.travelButton = Button.builder(Component.empty(), button -> BedrockPartyTravel.following(!BedrockPartyTravel.following())).build();
        this.refreshButton = Button.builder(Component.translatable("bedrock_friends.viafabricplus.refresh"), button -> load()).build();
        addFooter(this.joinButton, this.joinHostButton, this.travelButton, this.refreshButton);
        super.init();
        if (this.generation == 0) load();
    }

    @Override
    public void tick() {
        super.tick();
        // Join is possible only with a world entry focused.
        BedrockFriendsService.World world = this.list.getFocused() instanceof WorldEntry entry ? entry.world : null;
        // Disabled while this screen's own join or a party travel join is running.
        this.joinButton.active = world != null && world.joinable() && !this.joining && !BedrockPartyTravel.joining();
        BedrockPartyService.Party party = BedrockPartyService.current(this.account);
        // Joining the host needs a party with a destination, and a leader has nobody to join.
        this.joinHostButton.active = party != null && party.destination() != null && !leader(party)
                && !this.joining && !BedrockPartyTravel.joining();
        // The travel toggle only applies to party members, not the leader.
        this.travelButton.active = party != null && !leader(party);
        this.travelButton.setMessage(Component.translatable(BedrockPartyTravel.following()
                ? "bedrock_friends.viafabricplus.travel_on" : "bedrock_friends.viafabricplus.travel_off"));
        this.refreshButton.active = this.account != null && !this.loading;
    }

    private boolean leader(BedrockPartyService.Party party) {
        // With no cached profile the player is not treated as leader.
        XblUserProfile profile = this.account == null ? null : this.account.getXboxUserProfile().getCached();
        return profile != null && profile.getId().equals(party.leaderXuid());
    }

    private void load() {
        // Does nothing without an account or while a load is running.
        if (this.account == null || this.loading) return;
        this.loading = true;
        this.failed = false;
        int generation = ++this.generation;
        // The party result is not awaited here; tick and PartyEntry read it later through
        // current().
        BedrockPartyService.refresh(this.account);
        // thenCombine waits for both fetches, so one failure discards both lists, and the
        // Minecraft executor runs the handler on the client thread.
        BedrockFriendsService.worlds(this.account).thenCombine(BedrockFriendsService.friends(this.account), Loaded::new).whenCompleteAsync((loaded, error) -> {
            if (generation != this.generation) return;
            this.loading = false;
            this.failed = error != null;
            if (error != null) {
                showToast(BedrockXboxError.describe(error));
            } else {
                this.worlds = loaded.worlds();
                this.friends = loaded.friends();
            }
            // Only rebuilds while this screen is shown; reopening it runs init, which rebuilds
            // anyway.
            if (Minecraft.getInstance().gui.screen() == this) rebuildWidgets();
        }, Minecraft.getInstance());
        // The immediate rebuild makes the empty sections show the loading text.
        rebuildWidgets();
    }

    private void join() {
        // Checked again because FriendList.activate calls join without going through the button.
        if (!(this.list.getFocused() instanceof WorldEntry entry) || !this.joinButton.active) return;
        BedrockFriendsService.World world = entry.world;
        this.joining = true;
        BedrockFriendsService.joinHandle(this.account, world.handleId()).whenCompleteAsync((joined, error) -> {
            // Cleared on every outcome; there is no generation check for joins.
            this.joining = false;
            if (error != null) {
                showToast(BedrockXboxError.describe(error));
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Leaves the current world first so the new connection replaces it.
            if (minecraft.level != null) minecraft.disconnectWithProgressScreen();
            // A party led by this player follows it to the friend's world
            BedrockPartyTravel.prepare(new BedrockPartyDestination(BedrockPartyDestination.Type.P2P, joined.handleId(), 0,
                    joined.name().isBlank() ? world.name() : joined.name(), "", BedrockPartyDestination.Intent.Notify));
            try {
                // If connecting throws, the prepared party destination is removed again so the
                // party is not sent to a world never joined.
                BedrockConnectionUtil.connectNetherNet(joined.address());
            } catch (RuntimeException failure) {
                BedrockPartyTravel.prepare(null);
                showToast(BedrockXboxError.describe(failure));
            }
        }, Minecraft.getInstance());
    }

    /**
     * Pairs the two fetch results for thenCombine.
     */
    private record Loaded(List<BedrockFriendsService.World> worlds, List<BedrockFriendsService.Friend> friends) {
    }

    private final class FriendList extends ActionList {

        private FriendList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int entryHeight) {
            // Entries are built in the constructor, so each rebuildWidgets fills the list from the
            // screen's current fields.
            super(minecraft, width, height, top, bottom, entryHeight);
            BedrockFriendsScreen screen = BedrockFriendsScreen.this;
            // Without an account only the sign-in hint is listed.
            if (screen.account == null) {
                addEntry(new VFPTextEntry(Component.translatable("bedrock_friends.viafabricplus.sign_in")));
                return;
            }
            addEntry(new PartyEntry());
            addEntry(new HeaderEntry(Component.translatable("bedrock_friends.viafabricplus.worlds")));
            // An empty section says loading, failed or none, whichever state applies.
            if (screen.worlds.isEmpty()) addEntry(new VFPTextEntry(status("bedrock_friends.viafabricplus.no_worlds")));
            screen.worlds.forEach(world -> addEntry(new WorldEntry(world)));
            addEntry(new HeaderEntry(Component.translatable("bedrock_friends.viafabricplus.friends")));
            if (screen.friends.isEmpty()) addEntry(new VFPTextEntry(status("bedrock_friends.viafabricplus.no_friends")));
            screen.friends.forEach(friend -> addEntry(new FriendEntry(friend)));
        }

        private Component status(String empty) {
            // Loading takes precedence over a previous failure.
            return Component.translatable(BedrockFriendsScreen.this.loading
                    ? "bedrock_friends.viafabricplus.loading"
                    : BedrockFriendsScreen.this.failed ? "bedrock_friends.viafabricplus.load_failed" : empty);
        }

        @Override
        protected boolean activate(VFPListEntry entry) {
            // Activating anything but a world entry is left unhandled.
            if (!(entry instanceof WorldEntry)) return false;
            BedrockFriendsScreen.this.join();
            return true;
        }

        @Override
        public int getRowWidth() {
            // Rows are capped at 352 px and keep at least 10 px clear on each side.
            return Math.min(352, this.width - 20);
        }
    }

    private static final class HeaderEntry extends VFPListEntry {
        private final Component text;

        private HeaderEntry(Component text) {
            this.text = text;
        }

        @Override
        public @NonNull Component getNarration() {
            return this.text;
        }

        @Override
        public void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight) {
            // The header sits at the bottom of its row: 24 - 9 - 2 = y 13 for a 24 px row with a 9
            // px font.
            graphics.text(Minecraft.getInstance().font, this.text, 3, entryHeight - Minecraft.getInstance().font.lineHeight - 2, HEADER_COLOR);
        }
    }

    /// The party as last polled: its host's destination, or that there is none.
    private final class PartyEntry extends VFPListEntry {

        /**
         * Checked in order: no party, leader, no destination, then the destination's name.
         */
        private Component text() {
            BedrockPartyService.Party party = BedrockPartyService.current(BedrockFriendsScreen.this.account);
            if (party == null) return Component.translatable("bedrock_friends.viafabricplus.no_party");
            if (leader(party)) return Component.translatable("bedrock_friends.viafabricplus.party_leader");
            BedrockPartyDestination destination = party.destination();
            if (destination == null) return Component.translatable("bedrock_friends.viafabricplus.party_idle");
            return Component.translatable("bedrock_friends.viafabricplus.party_destination",
                    destination.name().isBlank() ? destination.id() : destination.name());
        }

        @Override
        public @NonNull Component getNarration() {
            return text();
        }

        @Override
        public void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight) {
            Font font = Minecraft.getInstance().font;
            graphics.text(font, Component.translatable("bedrock_friends.viafabricplus.party"), 3, 4, HEADER_COLOR);
            graphics.text(font, text(), 3, 3 + font.lineHeight + 2, SECONDARY_COLOR);
        }
    }

    private static final class WorldEntry extends VFPListEntry {
        private final BedrockFriendsService.World world;

        private WorldEntry(BedrockFriendsService.World world) {
            this.world = world;
        }

        private String players() {
            // Gives "3/8", or just "3" when the maximum is not positive.
            return this.world.players() + (this.world.maxPlayers() > 0 ? "/" + this.world.maxPlayers() : "");
        }

        @Override
        public @NonNull Component getNarration() {
            return Component.literal(this.world.name() + ", " + this.world.host() + ", " + players());
        }

        @Override
        public void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight) {
            Font font = Minecraft.getInstance().font;
            String players = players();
            String details = this.world.host() + (this.world.version().isBlank() ? "" : "  •  " + this.world.version());
            // The name is cut to leave room for the player count plus 22 px, and greyed out when
            // the world is not joinable.
            graphics.text(font, font.plainSubstrByWidth(this.world.name(), entryWidth - font.width(players) - 22), 3, 4,
                    this.world.joinable() ? 0xFFFFFFFF : SECONDARY_COLOR);
            // The count is right-aligned 3 px from the row's edge.
            graphics.text(font, players, entryWidth - font.width(players) - 3, 4, 0xFFFFFFFF);
            graphics.text(font, font.plainSubstrByWidth(details, entryWidth - 6), 3, 3 + font.lineHeight + 2, SECONDARY_COLOR);
        }
    }

    private static final class FriendEntry extends VFPListEntry {
        private final BedrockFriendsService.Friend friend;

        private FriendEntry(BedrockFriendsService.Friend friend) {
            this.friend = friend;
        }

        @Override
        public @NonNull Component getNarration() {
            return Component.literal(this.friend.name() + ", " + (this.friend.online() ? this.friend.status() : "Offline"));
        }

        @Override
        public void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight) {
            Font font = Minecraft.getInstance().font;
            // The gamertag is added only when it differs from the display name, as in "Sam
            // (Sam123)".
            String name = this.friend.name() + (this.friend.name().equals(this.friend.gamertag()) ? "" : " (" + this.friend.gamertag() + ")");
            graphics.text(font, font.plainSubstrByWidth(name, entryWidth - 6), 3, 4, this.friend.online() ? 0xFFFFFFFF : SECONDARY_COLOR);
            // Offline friends show a translated offline line instead of their status.
            Component status = this.friend.online()
                    ? Component.literal(this.friend.status())
                    : Component.translatable("bedrock_friends.viafabricplus.offline");
            graphics.text(font, status, 3, 3 + font.lineHeight + 2, SECONDARY_COLOR);
        }
    }
}
