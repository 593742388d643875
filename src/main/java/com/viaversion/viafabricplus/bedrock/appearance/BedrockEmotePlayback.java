/*
 * Tracks Bedrock emotes on the client. It loads the selected account's four-slot emote wheel,
 * caches emote assets as shared futures, and tells the server which wheel emotes are ready. It
 * also plays the local player's emote, starts emotes received for other players, and samples their
 * poses for rendering. tick() drives everything: it resets per-connection state when the
 * connection changes and per-account state when the account changes. Async results are applied on
 * the Minecraft thread and are dropped when generation, connection or the request timestamp no
 * longer match. Emotes received while the wheel loads are queued and replayed once refresh
 * completes.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.BedrockEmoteWheelScreen;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.util.Pair;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.api.util.TextUtil;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.ServerboundBedrockPackets;
import net.raphimc.viabedrock.protocol.model.EmoteData;
import net.raphimc.viabedrock.protocol.storage.AuthData;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;
import net.raphimc.viabedrock.protocol.storage.GameSessionStorage;
import net.raphimc.viabedrock.protocol.storage.PlayerListStorage;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;

public final class BedrockEmotePlayback {
    /**
     * Each click is consumed in tick and opens the emote wheel only when the connection has an
     * entity tracker, a player exists and no screen is open.
     */
    public static final KeyMapping KEY = new KeyMapping("key.viafabricplus-bedrock.emote", 5, KeyMapping.Category.MULTIPLAYER);
    /**
     * Active emote playback per player.
     *
     * @see BedrockEmoteWheelScreen
     */
    private static final Map<UUID, Playing> PLAYING = new HashMap<>();
    /**
     * Wardrobe items of type persona_emote, keyed by their pack id parsed as a UUID; asset uses an
     * entry here to take the wardrobe load path instead of a catalog search.
     */
    private static final Map<UUID, BedrockCharacterProfiles.WardrobeItem> ITEMS = new HashMap<>();
    /**
     * One future per emote pack id, shared by wheel slots and received emotes. Insertion order
     * lets the eviction in asset drop the oldest finished non-wheel entry first.
     */
    private static final Map<UUID, CompletableFuture<BedrockEmotes.Emote>> ASSETS = new LinkedHashMap<>();
    /**
     * Server-supplied emote lists per player for the current connection; receive filters against a
     * list only when one exists.
     */
    private static final Map<UUID, List<UUID>> AVAILABLE = new HashMap<>();
    /**
     * Arrival timestamp of each player's latest emote still waiting for its asset; a completion
     * starts playback only if its timestamp still matches, so a newer emote from the same player
     * wins over a slower older download.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    /**
     * Per-player repeat trackers that decide whether and how an announcement is shown.
     */
    private static final Map<UUID, BedrockEmoteMessages.Repeat> ANNOUNCEMENTS = new HashMap<>();
    /**
     * Bit in the received emote flags that suppresses the chat announcement for that emote.
     */
    private static final int MUTE_EMOTE_CHAT = 2;
    /**
     * Display names for the four wheel slots, or "" when no wardrobe item matched the slot id.
     */
    private static List<String> names = List.of("", "", "", "");
    /**
     * Raw slot ids; wheelId parses the text before the first "/" of each entry as a UUID.
     */
    private static List<String> wheel = List.of("", "", "", "");
    private static BedrockAuthManager account;
    private static volatile UserConnection connection;
    /**
     * Incremented on account change and on every refresh; async callbacks capture it and discard
     * their result if it has moved on.
     */
    private static long generation;
    private static boolean loading;
    private static boolean failed;
    /**
     * Recomputed from PLAYING each tick and set by play; isLocalEmoting reports it only for the
     * current connection.
     */
    private static volatile boolean localEmoting;
    /**
     * Last id array sent in EMOTE_LIST; reset to null on connection change so the next non-empty
     * list is sent again.
     */
    private static UUID[] lastAdvertised;
    /**
     * Emotes received while the wheel is loading, bounded at 32 and replayed in arrival order
     * after refresh succeeds.
     */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();

    /**
     * Sends the distinct ids of ready wheel slots, in slot order, together with the client
     * player's runtime id. It sends only when the list differs from the last one sent.
     */
    private static void advertise() {
        if (connection == null || !connection.has(EntityTracker.class) || connection.get(EntityTracker.class).getClientPlayer() == null) {
            return;
        }
        final UUID[] ids = IntStream.range(0, 4).filter(BedrockEmotePlayback::ready)
            .mapToObj(BedrockEmotePlayback::wheelId).distinct().toArray(UUID[]::new);
        // An empty list is skipped until something has been sent. For example, after a reconnect
        // with no slots ready, nothing goes out; once slots 0 and 2 become ready, a two-id list is
        // sent.
        if (Arrays.equals(lastAdvertised, ids) || lastAdvertised == null && ids.length == 0) {
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.EMOTE_LIST, connection);
        packet.write(BedrockTypes.UNSIGNED_VAR_LONG, connection.get(EntityTracker.class).getClientPlayer().runtimeId());
        packet.write(BedrockTypes.UUID_ARRAY, ids);
        packet.sendToServer(BedrockProtocol.class);
        lastAdvertised = ids;
    }

    public static void tick() {
        final Minecraft minecraft = Minecraft.getInstance();
        final UserConnection current = ViaFabricPlus.api().userConnection();
        // A new connection invalidates state tied to the server. ITEMS, ASSETS and the wheel
        // belong to the account and are kept.
        if (current != connection) {
            BedrockSoundPlayback.stop();
            BedrockParticlePlayback.stop();
            PLAYING.clear();
            AVAILABLE.clear();
            REQUESTS.clear();
            ANNOUNCEMENTS.clear();
            connection = current;
            PENDING.clear();
            lastAdvertised = null;
            localEmoting = false;
        }
        final BedrockAuthManager selected = ViaFabricPlusBedrock.impl().account().get();
        // A new account invalidates all account data; generation++ makes in-flight refresh and
        // receive callbacks discard themselves, and loading is cleared so refresh can start
        // immediately.
        if (selected != account) {
            BedrockSoundPlayback.stop();
            BedrockParticlePlayback.stop();
            account = selected;
            generation++;
            ITEMS.clear();
            ASSETS.clear();
            PLAYING.clear();
            wheel = List.of("", "", "", "");
            names = List.of("", "", "", "");
            REQUESTS.clear();
            ANNOUNCEMENTS.clear();
            loading = false;
            failed = false;
            if (account != null) {
                refresh();
            }
        }
        // Draining every click keeps queued presses from opening the wheel later.
        while (KEY.consumeClick()) {
            if (current != null && current.has(EntityTracker.class) && minecraft.player != null && minecraft.gui.screen() == null) {
                minecraft.gui.setScreen(new BedrockEmoteWheelScreen());
            }
        }
        PLAYING.entrySet().removeIf(entry -> entry.getValue().expired(System.nanoTime()));
        if (minecraft.player != null) {
            final Input input = minecraft.player.input.keyPresses;
            // Movement, jump, sneak, attack or use input ends the local emote.
            if (input.forward() || input.backward() || input.left() || input.right()
                || input.jump() || input.shift() || minecraft.options.keyAttack.isDown()
                || minecraft.options.keyUse.isDown()) {
                PLAYING.remove(minecraft.player.getUUID());
            }
            // Reflects the local player's entry after expiry and cancellation have both been
            // applied.
            localEmoting = PLAYING.containsKey(minecraft.player.getUUID());
        } else {
            localEmoting = false;
        }
        // Called every tick so the advertised list follows slots as their downloads finish.
        advertise();
    }

    /**
     * Loads the wardrobe and the emote items in parallel and combines them into items plus the
     * four wheel ids. The loading flag allows only one refresh at a time, and ++generation tags
     * this request.
     */
    public static void refresh() {
        if (account == null || loading) {
            return;
        }
        loading = true;
        failed = false;
        final long request = ++generation;
        BedrockCharacterProfiles.load(account).thenCombine(BedrockCharacterProfiles.loadItems(account, BedrockCharacterProfiles.Category.EMOTES), (wardrobe, items) -> {
            // activeSlot is 1-based; below 1 gives four empty slots, and for example activeSlot 2
            // reads slots index 1.
            if (wardrobe.activeSlot() < 1) {
                return new AccountEmotes(items, List.of("", "", "", ""));
            }
            final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(wardrobe.activeSlot() - 1);
            return new AccountEmotes(items, BedrockCharacterProfiles.emoteIds(slot, items));
        }).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // A newer refresh or an account change has replaced this request. The newer request
            // owns the loading flag, so this result is dropped without touching any state.
            if (request != generation) {
                return;
            }
            loading = false;
            failed = error != null;
            // On failure the wheel keeps its previous ids and PENDING is left queued.
            if (error != null) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load the Bedrock emote wheel", error);
                return;
            }
            ITEMS.clear();
            for (final BedrockCharacterProfiles.WardrobeItem item : result.items()) {
                // Only persona_emote items are indexed, because asset looks up emote packs here.
                if (!"persona_emote".equals(item.type())) {
                    continue;
                }
                try {
                    ITEMS.put(UUID.fromString(item.packId()), item);
                } catch (IllegalArgumentException ignored) {
                    // Pack id is not a UUID; keep the remaining account inventory usable.
                }
            }
            wheel = result.wheel();
            // Each slot gets the name of the first item whose matches() accepts the slot id, else
            // "".
            names = wheel.stream().map(id -> result.items().stream()
                .filter(item -> item.matches(id))
                .map(BedrockCharacterProfiles.WardrobeItem::name)
                .findFirst().orElse("")).toList();
            // Failed downloads are dropped so the wheel slots below are retried.
            ASSETS.entrySet().removeIf(entry -> entry.getValue().isCompletedExceptionally());
            // Only the four visible wheel slots are downloaded. Arbitrary wardrobe
            // products remain obtainable by the server-selected id instead.
            for (int index = 0; index < 4; index++) {
                final UUID id = wheelId(index);
                if (id != null) {
                    ASSETS.putIfAbsent(id, asset(id));
                }
            }
            // Pending emotes can be replayed now because loading is false and ITEMS is filled.
            while (!PENDING.isEmpty()) {
                receive(PENDING.removeFirst());
            }
        }));
    }

    /**
     * Resolves an asset in order: cached future, then a built-in pack (no account needed), then an
     * account check and the download limits, then a wardrobe load if the item is known, else a
     * remote catalog lookup. Futures failed by the checks are not cached, so a later call can
     * retry.
     */
    private static CompletableFuture<BedrockEmotes.Emote> asset(final UUID id) {
        final CompletableFuture<BedrockEmotes.Emote> cached = ASSETS.get(id);
        if (cached != null) {
            return cached;
        }
        if (BedrockEmotes.isBuiltin(id.toString())) {
            final CompletableFuture<BedrockEmotes.Emote> future = BedrockEmotes.loadBuiltin(id);
            ASSETS.put(id, future);
            return future;
        }
        final BedrockCharacterProfiles.WardrobeItem item = ITEMS.get(id);
        if (account == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("This emote has no available account asset"));
        }
        // Server emote ids may be arbitrary wardrobe ids. Bound retained and
        // concurrent downloads independently from the four visible wheel slots.
        if (ASSETS.values().stream().filter(future -> !future.isDone()).count() >= 8) {
            return CompletableFuture.failedFuture(new IllegalStateException("Too many Bedrock emote downloads are pending"));
        }
        // At 128 entries, one entry is evicted: the first finished one, in insertion order, that
        // is not a current wheel slot. If none qualifies, the request fails.
        if (ASSETS.size() >= 128) {
            final var iterator = ASSETS.entrySet().iterator();
            while (iterator.hasNext()) {
                final var entry = iterator.next();
                if (entry.getValue().isDone() && IntStream.range(0, 4).noneMatch(index -> entry.getKey().equals(wheelId(index)))) {
                    iterator.remove();
                    break;
                }
            }
            if (ASSETS.size() >= 128) {
                return CompletableFuture.failedFuture(new IllegalStateException("Too many Bedrock emote downloads are pending"));
            }
        }
        final CompletableFuture<BedrockEmotes.Emote> future = item == null ? BedrockEmotes.loadRemote(account, id) : BedrockEmotes.load(account, item);
        ASSETS.put(id, future);
        return future;
    }

    public static boolean isLocalEmoting(final UserConnection user) {
        return user == connection && localEmoting;
    }

    /**
     * True only when the slot's asset failed; a missing, unparsable or still-loading slot reports
     * false.
     */
    public static boolean unavailable(final int slot) {
        final CompletableFuture<BedrockEmotes.Emote> future = ASSETS.get(wheelId(slot));
        return future != null && future.isCompletedExceptionally();
    }

    public static List<String> wheelNames() {
        return names;
    }

    public static boolean loading() {
        return loading;
    }

    public static boolean failed() {
        return failed;
    }

    /**
     * A slot is ready only once its future has completed normally, so join in play cannot block.
     */
    public static boolean ready(final int slot) {
        final CompletableFuture<BedrockEmotes.Emote> future = ASSETS.get(wheelId(slot));
        return future != null && future.isDone() && !future.isCompletedExceptionally();
    }

    /**
     * Takes the part before the first "/", so "id/extra" parses only "id". Empty or invalid text
     * gives null.
     */
    private static UUID wheelId(final int slot) {
        final String id = wheel.get(slot).split("/", 2)[0];
        try {
            return UUID.fromString(id);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Plays a wheel slot for the local player. The duration is rounded up to whole ticks; for
     * example, a 2.52 s animation gives 50.4, so 51 ticks. advertise runs first so the server has
     * the current list before the EMOTE packet.
     */
    public static void play(final int slot) {
        final Minecraft minecraft = Minecraft.getInstance();
        final UserConnection user = ViaFabricPlus.api().userConnection();
        if (user == null || user != connection || minecraft.player == null || !ready(slot)) {
            return;
        }
        final BedrockEmotes.Emote emote = ASSETS.get(wheelId(slot)).join();
        final long ticks = (long) Math.ceil(emote.animation().length() * 20.0D);
        final long runtimeId = user.get(EntityTracker.class).getClientPlayer().runtimeId();
        advertise();
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.EMOTE, user);
        packet.write(BedrockTypes.EMOTE, new EmoteData(runtimeId, emote.id(), ticks, user.get(AuthData.class).getXuid(), "", 0));
        packet.sendToServer(BedrockProtocol.class);
        // Local playback starts here because receive ignores the server's echo of our own emote.
        start(minecraft.player.getUUID(), emote, System.nanoTime(), ticks);
        announce(user, minecraft.player.getUUID(), emote, 0);
        localEmoting = true;
        // Closes the emote wheel screen after a successful play.
        minecraft.gui.setScreen(null);
    }

    /**
     * The arrival time is captured now, so time spent queued or downloading still counts toward
     * the playback position.
     */
    public static void receive(final UserConnection user, final UUID player, final UUID emote, final long ticks, final int flags) {
        // Keep the complete emote payload while the wheel is loading.
        final Pending pending = new Pending(user, player, emote, System.nanoTime(), ticks, flags);
        if (loading) { // Queue at most 32 emotes while the wheel is still loading.
            if (PENDING.size() == 32) {
                // When full, the oldest queued emote is dropped to make room.
                PENDING.removeFirst();
            }
            PENDING.addLast(pending);
            return;
        }
        receive(pending);
    }

    /**
     * Filters out other connections, emotes not in the player's advertised list, and the local
     * player's echo. It then records the request and stops the player's current emote while the
     * new asset loads.
     */
    private static void receive(final Pending pending) {
        if (pending.user() != connection) {
            return;
        }
        // The advertised emote list only filters when the server has supplied
        // one for this player.
        final List<UUID> advertised = AVAILABLE.get(pending.player());
        if (advertised != null && !advertised.contains(pending.emote())) {
            return;
        }
        // Echoed local emotes are ignored; local playback starts when the emote is sent.
        final LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && local.getUUID().equals(pending.player())) {
            return;
        }
        final long request = generation;
        REQUESTS.put(pending.player(), pending.received());
        PLAYING.remove(pending.player());
        // Runs on the client thread. It starts playback only if the account generation, the
        // connection and this player's latest request timestamp are all unchanged.
        asset(pending.emote()).whenComplete((animation, error) -> Minecraft.getInstance().execute(() -> {
            if (request != generation || pending.user() != connection
                || !Objects.equals(REQUESTS.get(pending.player()), pending.received())) {
                return;
            }
            REQUESTS.remove(pending.player());
            if (error != null) {
                return;
            }
            start(pending.player(), animation, pending.received(), pending.ticks());
            announce(pending.user(), pending.player(), animation, pending.flags());
        }));
    }

    /**
     * Posts a chat line for an emote unless muted by the packet flag, the session, the settings,
     * chat restrictions or blocking. The name comes from the player list, falling back to the
     * local player's own name; otherwise nothing is shown.
     */
    private static void announce(final UserConnection user, final UUID player, final BedrockEmotes.Emote emote, final int flags) {
        final Minecraft minecraft = Minecraft.getInstance();
        if ((flags & MUTE_EMOTE_CHAT) != 0 || user.get(GameSessionStorage.class).isEmoteChatMuted()
            || ViaFabricPlusBedrock.impl().settings().muteEmoteChat().isActive()
            || !minecraft.computeChatAbilities().canReceivePlayerMessages() || minecraft.isBlocked(player)) {
            return;
        }
        final Pair<Long, String> listed = user.get(PlayerListStorage.class).getPlayer(player);
        final String name;
        if (listed != null) {
            name = listed.value();
        } else if (minecraft.player != null && minecraft.player.getUUID().equals(player)) {
            name = minecraft.player.getName().getString();
        } else {
            return;
        }
        // The time is passed in milliseconds; a null result suppresses the message, otherwise the
        // boolean picks the message variant.
        final Boolean alternate = ANNOUNCEMENTS.computeIfAbsent(player, ignored -> new BedrockEmoteMessages.Repeat())
            .select(emote.id(), System.nanoTime() / 1_000_000L);
        if (alternate == null) {
            return; // The repeat tracker suppressed this announcement.
        }
        final String message = emote.messages().message(minecraft.options.languageCode, alternate, name);
        if (message.isEmpty()) {
            return;
        }
        // The message text goes through TextUtil's JSON conversion and the component codec;
        // getOrThrow throws if it does not parse.
        final Component component = ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(TextUtil.stringToJson(message))).getOrThrow();
        // Shows the announcement as a system chat message.
        minecraft.gui.chatListener().handleSystemMessage(component, false);
    }

    public static void available(final UserConnection user, final UUID player, final UUID[] emotes) {
        if (user != connection) {
            return;
        }
        // Each call replaces the player's earlier list.
        AVAILABLE.put(player, List.of(emotes));
    }

    /**
     * Converts ticks to seconds, for example 60 ticks to 3.0 s. Zero or negative ticks mean no
     * time limit, so the emote ends only when the animation stops or it is cancelled. An entry
     * already expired on arrival is not stored.
     */
    public static void start(final UUID player, final BedrockEmotes.Emote emote, final long received, final long ticks) {
        REQUESTS.remove(player);
        final float duration = ticks > 0L ? ticks / 20.0F : Float.POSITIVE_INFINITY;
        final Playing playing = new Playing(emote.id(), emote.animation().playback(), received, duration, null);
        if (!playing.expired(System.nanoTime())) {
            PLAYING.put(player, playing);
        }
    }

    public static boolean playing(final UUID player) {
        return PLAYING.containsKey(player);
    }

    /**
     * Samples the player's emote pose at the current time. The position of the
     * first sample becomes the anchor; moving away from it ends the playback.
     */
    public static Map<String, BedrockBoneAnimation.Transform> sample(final UUID player, final Vec3 position, final Map<String, ?> queries, final boolean eventsEnabled,
        final java.util.function.Consumer<BedrockAnimationSound> sounds, final java.util.function.Consumer<BedrockAnimationParticle.Cue> particles) {
        Playing playing = PLAYING.get(player);
        final long now = System.nanoTime();
        if (playing == null) {
            return Map.of();
        }
        // The anchor check compares squared distance with 0.0004, so moving more than 0.02 blocks
        // from the first sampled position ends the emote.
        if (playing.expired(now) || playing.origin() != null && playing.origin().distanceToSqr(position) > 0.0002D * 2) {
            PLAYING.remove(player);
            return Map.of();
        }
        // The first sample pins the origin; the record is replaced because records are immutable.
        if (playing.origin() == null) {
            playing = new Playing(playing.id(), playing.animation(), playing.started(), playing.duration(), position);
            PLAYING.put(player, playing);
        }
        // Elapsed time since started, in seconds, drives the animation.
        final Map<String, BedrockBoneAnimation.Transform> pose = playing.animation().sample((now - playing.started()) / 1_000_000_000.0F, queries, eventsEnabled, sounds, particles);
        if (playing.animation().stopped()) {
            PLAYING.remove(player);
        }
        return pose;
    }

    /**
     * Keeps an independent timeline for a UI preview by forking the world
     * playback, so sampling here does not advance the in-world animation.
     */
    public static final class GuiPlayback {
        /**
         * Identity of the world playback that was forked; a different record means a new emote
         * started.
         */
        private Playing source;
        private BedrockBoneAnimation.Playback animation;

        public Map<String, BedrockBoneAnimation.Transform> sample(final UUID player, final Map<String, ?> queries,
            final java.util.function.Consumer<BedrockAnimationSound> sounds,
            final java.util.function.Consumer<BedrockAnimationParticle.Cue> particles) {
            final Playing current = PLAYING.get(player);
            final long now = System.nanoTime();
            if (current == null || current.expired(now)) {
                source = null;
                animation = null;
                return Map.of();
            }
            if (source != current) {
                // A new emote started; fork its playback for this preview.
                source = current;
                animation = current.animation().fork();
            }
            // Uses the world entry's start time so the preview stays in step with the in-world
            // emote while advancing its own fork.
            return animation.sample((now - current.started()) / 1_000_000_000.0F, queries, true, sounds, particles);
        }
    }

    /**
     * origin is null until the first sample; an infinite duration never passes, so only stopped()
     * can expire it.
     */
    private record Playing(UUID id, BedrockBoneAnimation.Playback animation, long started, float duration, Vec3 origin) {
        boolean expired(final long now) {
            // Playback ends when the animation stops or its duration has passed.
            return animation.stopped() || (now - started) / 1_000_000_000.0 >= duration;
        }
    }

    /**
     * received is the System.nanoTime value taken when the emote arrived.
     */
    private record Pending(UserConnection user, UUID player, UUID emote, long received, long ticks, int flags) {
    }

    /**
     * Result of combining the wardrobe with the emote items: all items plus the four raw slot ids.
     */
    private record AccountEmotes(List<BedrockCharacterProfiles.WardrobeItem> items, List<String> wheel) {
    }
}
