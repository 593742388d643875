/*
 * Builds the Realms list for the signed-in Bedrock account, plus three nested panel screens:
 * per-Realm management, a story feed, and one story's comments. Each panel produces its rows
 * through fetch as a future. The Realms list joins the worlds with per-club unread story counts
 * before it builds rows. Joining sends the Realms join request, records the Realm as the party's
 * destination, then connects. The nested screens are inner classes, so they share this screen's
 * account and xuid, and the management screen's change callback reloads both itself and this list.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyDestination;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyTravel;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmHubService;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmPermissions;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmStories;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmsError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.MinecraftAuth;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.extra.realms.model.RealmsWorld;
import net.raphimc.minecraftauth.extra.realms.service.impl.BedrockRealmsService;
import net.raphimc.minecraftauth.xbl.model.XblUserProfile;

import org.jetbrains.annotations.Nullable;

/// The player's Realms: join one (announced to the party first), manage it with what the player's Realm role allows,
/// and read and write its stories.
public final class BedrockRealmsScreen extends BedrockRealmPanelScreen {
    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_realms");
    /**
     * Read once when the screen is built; every request here and in the inner screens uses it, and
     * a null account makes fetch fail with a sign-in message.
     */
    private final @Nullable BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
    /**
     * Set while a join request is pending; it stops further joins and turns off Join on rows built
     * meanwhile.
     */
    private boolean joining;

    public BedrockRealmsScreen() {
        super(TITLE.getString());
    }

    @Override
    protected CompletableFuture<List<Row>> fetch() {
        if (account == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Sign in with a Microsoft account to use Realms."));
        }
        // Unread counts are asked only for worlds with a positive club id, keyed by that id as
        // text; if that request fails, an empty map is used so the worlds still show.
        return realms().getWorldsAsync().thenCompose(worlds -> BedrockRealmStories.unread(account, worlds.stream()
                .filter(world -> world.getClubId() > 0).map(world -> Long.toString(world.getClubId())).toList())
                .exceptionally(error -> Map.of())
                .thenApply(unread -> {
                    List<Row> rows = new ArrayList<>();
                    for (RealmsWorld world : worlds) {
                        // A world whose club was not asked, or has no entry, counts as 0 unread
                        // stories and gets no stories note.
                        int stories = unread.getOrDefault(Long.toString(world.getClubId()), 0);
                        // Open only if the state is OPEN, in any letter case, and the Realm has
                        // not expired.
                        boolean open = world.getState().equalsIgnoreCase("OPEN") && !world.isExpired();
                        // The subtitle checks expiry before openness, e.g. "Owner · Expired" or
                        // "Owner · Open · 2 new stories · motd". Join's enabled state is fixed
                        // when the row is built, from openness, the joining flag and the absence
                        // of a connection.
                        rows.add(row(Long.toString(world.getId()), world.getName().isBlank() ? "Realm" : world.getName(),
                                world.getOwnerName() + " · " + (world.isExpired() ? "Expired" : open ? "Open" : "Closed")
                                        + (stories > 0 ? " · " + stories + " new stories" : "")
                                        + (world.getMotd().isBlank() ? "" : " · " + world.getMotd()),
                                new Control("Join", open && !joining && Minecraft.getInstance().getConnection() == null, () -> join(world)),
                                new Control("Manage", world.getId() > 0, () -> new RealmScreen(world).open(this)),
                                new Control("Stories", world.getClubId() > 0, () -> new StoriesScreen(world).open(this))));
                    }
                    return List.copyOf(rows);
                }));
    }

    private BedrockRealmsService realms() {
        // A new service object is made on each call with the account's current Realms XSTS token;
        // callers reach it only after fetch has checked the account.
        return new BedrockRealmsService(MinecraftAuth.createHttpClient(), "1.26.51", account.getRealmsXstsToken());
    }

    private String xuid() {
        XblUserProfile profile = account == null ? null : account.getXboxUserProfile().getCached();
        // An empty string stands for no account or no cached Xbox profile; the comment Delete
        // control requires a non-blank author, so an empty xuid never matches.
        return profile == null ? "" : profile.getId();
    }

    private void join(RealmsWorld world) {
        if (joining) return;
        joining = true;
        // The result is handled on the client thread before joining is reset or a connection is
        // opened.
        realms().joinWorldAsync(world).whenComplete((info, error) -> Minecraft.getInstance().execute(() -> {
            joining = false;
            if (error != null) {
                showToast(BedrockRealmsError.describe(error));
                return;
            }
            // The party follows the Realm itself, not the address this join was given
            BedrockPartyTravel.prepare(new BedrockPartyDestination(BedrockPartyDestination.Type.Realm,
                    Long.toString(world.getId()), 0, world.getName(), "", BedrockPartyDestination.Intent.Notify));
            try {
                BedrockPartyTravel.connect(info);
            } catch (RuntimeException failure) {
                BedrockPartyTravel.prepare(null);
                showToast(BedrockRealmsError.describe(failure));
            }
        }));
    }

    /// What the player may do on one Realm, as its role allows.
    private final class RealmScreen extends BedrockRealmPanelScreen {
        private final RealmsWorld realm;
        private final BedrockRealmHubService service;

        /**
         * Each Realm screen builds its own hub service bound to this Realm's id, shared by all the
         * sub-screens it opens.
         */
        RealmScreen(RealmsWorld realm) {
            super(realm.getName().isBlank() ? "Realm" : realm.getName());
            this.realm = realm;
            this.service = new BedrockRealmHubService(account, realm.getId());
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            // Without the roles (when they cannot be read), only the owner is granted actions
            return service.world().thenCombine(service.roles().exceptionally(error -> new JsonObject()), (world, roles) -> {
                Predicate<String> can = BedrockRealmPermissions.resolve(realm.getId(), xuid(), world,
                        BedrockRealmData.array(roles, "definitions"), BedrockRealmData.array(roles, "assignments"))::allows;
                // A non-positive active slot disables the Packs and Saves entries below, since
                // their screens take a slot number.
                int slot = (int) BedrockRealmData.number(world, "activeSlot");
                // Passed to every sub-screen, so a change made there refreshes this panel and the
                // Realms list behind it.
                Runnable changed = () -> {
                    reload();
                    BedrockRealmsScreen.this.reload();
                };
                List<Row> rows = new ArrayList<>();
                // The settings and worlds panels always open and check can on their own controls;
                // Saves is also gated here on world:list_backups.
                rows.add(row("options", "World settings", "Game mode, difficulty, cheats and game rules",
                        new Control("Open", true, () -> new BedrockRealmOptionsScreen(service, can, changed).open(this))));
                rows.add(row("server", "Server settings", "Player limit, distances, region and subscription",
                        new Control("Open", true, () -> new BedrockRealmServerScreen(service, can, changed).open(this))));
                rows.add(row("worlds", "Worlds", "Upload or download the world of each slot",
                        new Control("Open", true, () -> new BedrockRealmWorldScreen(service, can, changed).open(this))));
                rows.add(row("packs", "Packs", "Resource and behavior packs of slot " + slot,
                        new Control("Open", slot > 0, () -> new BedrockRealmPacksScreen(service, slot, can, changed).open(this))));
                rows.add(row("saves", "Saves", "Saves of slot " + slot,
                        new Control("Open", slot > 0 && can.test("world:list_backups"), () -> new BedrockRealmSavesScreen(service, slot, can, changed).open(this))));
                // The moderation screen works on the club's stories, so a Realm without a positive
                // club id gets no moderation row.
                if (realm.getClubId() > 0) {
                    BedrockRealmStories stories = new BedrockRealmStories(account, Long.toString(realm.getClubId()));
                    rows.add(row("moderation", "Moderate stories", "Reported stories and comments",
                            new Control("Open", can.test("stories:moderate"), () -> new BedrockRealmModerationScreen(stories, changed).open(this))));
                }
                return List.copyOf(rows);
            });
        }
    }

    /// The Realm's stories: posts from its club feed merged with its events, newest first.
    private final class StoriesScreen extends BedrockRealmPanelScreen {
        private final BedrockRealmStories stories;
        private final @Nullable BedrockRealmHubService service;
        private @Nullable Path screenshot;

        StoriesScreen(RealmsWorld realm) {
            super("Stories" + (realm.getName().isBlank() ? "" : " · " + realm.getName()));
            this.stories = new BedrockRealmStories(account, Long.toString(realm.getClubId()));
            // A Realm without a positive id gets no hub service, and its stories come from the
            // club feed alone.
            this.service = realm.getId() > 0 ? new BedrockRealmHubService(account, realm.getId()) : null;
            // Registers the screen-wide Post story control once, at construction.
            global(new Control("Post story", true, this::post));
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            // The posts are shown even when the Realm's events cannot be read
            CompletableFuture<JsonArray> events = service == null ? CompletableFuture.completedFuture(new JsonArray())
                    : service.events().thenApply(response -> BedrockRealmData.array(response, "events")).exceptionally(error -> new JsonArray());
            // A failed feed request fails the whole fetch, unlike the events above.
            return stories.feed("").thenCombine(events, (feed, realmEvents) -> {
                List<Row> rows = new ArrayList<>();
                for (BedrockRealmStories.Story story : BedrockRealmStories.merge(
                        BedrockRealmData.array(feed, "activityItems"), realmEvents)) {
                    // Detail is the body; otherwise "Screenshot" if only an image exists. The
                    // timestamp is appended, e.g. "Screenshot · <time>" for a post with no text.
                    String detail = (story.body().isBlank() ? story.image().isBlank() ? "" : "Screenshot" : story.body())
                            + (story.timestamp().isBlank() ? "" : " · " + story.timestamp());
                    // Liking, comments and reports all address the root, so stories without a root
                    // get a plain row with no controls.
                    if (story.root().isBlank()) {
                        rows.add(row(story.id(), story.author(), detail));
                        continue;
                    }
                    // Like sends the opposite of liked as read at fetch time, so the label and the
                    // request stay paired until the next reload.
                    rows.add(row(story.id(), story.author().isBlank() ? "Player" : story.author(), detail,
                            new Control(story.liked() ? "Unlike" : "Like", true,
                                    () -> mutate(() -> stories.like(story.root(), !story.liked()), () -> {})),
                            new Control("Comments", true, () -> new CommentsScreen(stories, story.root()).open(this)),
                            new Control("Report", true, () -> new BedrockRealmReportScreen(stories, story.root(), story.authorId(), "").open(this))));
                }
                return List.copyOf(rows);
            });
        }

        // A story is an optional screenshot and a text; without a screenshot the text must not be blank
        private void post() {
            // Two prompts are chained. The first only records the screenshot path, and its success
            // opens the second, which posts the text with that path. The second prompt's validator
            // reads screenshot, so an empty text is accepted only when a path was given.
            new BedrockRealmValueScreen("Post story", "", "Enter the full path of a screenshot to share, or leave it empty",
                    2048, value -> value.isBlank() || file(value), value -> {
                        // Stored in a field because the text prompt is created later, in the first
                        // prompt's success action.
                        screenshot = value.isBlank() ? null : Path.of(value);
                        // No request is made at this step; the completed future lets the first
                        // prompt close and run its success action at once.
                        return CompletableFuture.completedFuture(value);
                    }, () -> new BedrockRealmValueScreen("Post story", "", "Write your story (up to 350 characters)", 350,
                    text -> screenshot != null || !text.isBlank(), text -> stories.post(xuid(), text, screenshot), this::reload).open(this)).open(this);
        }
    }

    /// The comments of one story; opening them marks the story as read.
    private final class CommentsScreen extends BedrockRealmPanelScreen {
        private final BedrockRealmStories stories;
        private final String root;

        CommentsScreen(BedrockRealmStories stories, String root) {
            super("Comments");
            this.stories = stories;
            this.root = root;
            // The comment prompt reloads this list once the comment request succeeds.
            global(new Control("Add comment", true, () -> new BedrockRealmValueScreen("Add comment", "",
                    "Write a comment (up to 350 characters)", 350, text -> !text.isBlank(),
                    text -> stories.comment(root, xuid(), text), this::reload).open(this)));
            // Marking read is not awaited; exceptionally drops a failure so nothing is shown for
            // it.
            stories.markRead(root).exceptionally(error -> null);
        }

        @Override
        protected CompletableFuture<List<Row>> fetch() {
            return stories.comments(root).thenApply(response -> {
                List<Row> rows = new ArrayList<>();
                for (JsonElement element : BedrockRealmData.array(response, "comments")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject comment = element.getAsJsonObject();
                    // The id keys the row and every action on the comment, so comments without one
                    // are skipped below.
                    String id = BedrockRealmData.text(comment, "id");
                    String author = BedrockRealmData.text(comment, "xuid");
                    if (id.isBlank()) continue;
                    // hasLiked may be absent, in which case the comment counts as not liked.
                    boolean liked = comment.has("hasLiked") && comment.get("hasLiked").getAsBoolean();
                    String name = BedrockRealmData.text(comment, "gamertag");
                    // Subtitle example: text "gg" with 3 likes reads "gg · 3 likes". Delete is
                    // offered only when the comment's xuid is non-blank and equals the signed-in
                    // player's.
                    rows.add(row(id, name.isBlank() ? "Player" : name,
                            BedrockRealmData.text(comment, "text") + " · " + BedrockRealmData.number(comment, "likeCount") + " likes",
                            new Control(liked ? "Unlike" : "Like", true, () -> mutate(() -> stories.likeComment(root, id, !liked), () -> {})),
                            new Control("Report", true, () -> new BedrockRealmReportScreen(stories, root, author, id).open(this)),
                            new Control("Delete", !author.isBlank() && author.equals(xuid()), () -> confirm("Delete this comment?",
                                    "The comment will be removed from the story.", () -> stories.deleteComment(root, id), () -> {}))));
                }
                return List.copyOf(rows);
            });
        }
    }

    /**
     * An unparsable path counts as not a file instead of letting Path.of's exception reach the
     * validator.
     */
    private static boolean file(String value) {
        try {
            return Files.isRegularFile(Path.of(value));
        } catch (RuntimeException error) {
            return false;
        }
    }
}
