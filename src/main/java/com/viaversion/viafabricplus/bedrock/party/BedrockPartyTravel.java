/*
 * Keeps static party-travel state for the active Bedrock account and brings it in line with the
 * current party through `tick`. While the player is in a latest-Bedrock world, the destination is
 * recorded as `connected`. A leader publishes it to the party; a member is notified of the
 * leader's destination and, if following, joins it through `joinHost` after a 7-second delay.
 * Every asynchronous callback runs on the client thread and first checks that the account and
 * party id are unchanged, so results from an earlier account or party are discarded.
 */
package com.viaversion.viafabricplus.bedrock.party;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.friends.BedrockFriendsService;
import com.viaversion.viafabricplus.bedrock.friends.BedrockXboxError;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetJsonRpcAddress;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.util.network.ConnectionUtil;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.MinecraftAuth;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.extra.realms.model.RealmsJoinInformation;
import net.raphimc.minecraftauth.extra.realms.service.impl.BedrockRealmsService;
import net.raphimc.minecraftauth.xbl.model.XblUserProfile;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.cloudburstmc.netty.channel.nethernet.config.NetherNetAddress;
import org.jetbrains.annotations.Nullable;

public final class BedrockPartyTravel {

    /**
     * Owner of all the other fields. When it differs from the active account, `tick` resets the
     * state.
     */
    private static @Nullable BedrockAuthManager account;
    private static String partyId = "";
    private static String leaderId = "";
    /**
     * Set by `prepare` before connecting; `tick` moves it into `connected` on the next world
     * entry.
     */
    private static @Nullable BedrockPartyDestination pending;
    /**
     * Destination of the world the player is in, or null; leaders publish this value.
     */
    private static @Nullable BedrockPartyDestination connected;
    /**
     * Last destination known to be on the party. A leader publishes only when `connected` differs
     * from it.
     */
    private static @Nullable BedrockPartyDestination advertised;
    /**
     * Last target `joinHost` tried, so automatic travel doesn't retry the same target.
     */
    private static @Nullable BedrockPartyDestination attempted;
    /**
     * Last destination announced by toast.
     */
    private static @Nullable BedrockPartyDestination notified;
    private static boolean follow;
    /**
     * Each flag allows only one request of its kind in flight at a time.
     */
    private static boolean polling;
    private static boolean publishing;
    private static boolean joining;
    private static boolean inWorld;
    /**
     * nanoTime deadlines; after a reset they are 0, meaning due at once.
     */
    private static long nextPoll;
    private static long nextPublish;
    private static long nextTravel;

    private BedrockPartyTravel() {
    }

    public static boolean following() {
        return follow;
    }

    /**
     * Clearing `attempted` allows a retry of a target that was tried before, but no sooner than 7
     * seconds after toggling.
     */
    public static void following(boolean value) {
        follow = value;
        attempted = null;
        nextTravel = System.nanoTime() + TimeUnit.SECONDS.toNanos(7);
    }

    public static void prepare(BedrockPartyDestination destination) {
        pending = destination;
    }

    public static boolean joining() {
        return joining;
    }

    public static void reset() {
        account = null;
        partyId = "";
        leaderId = "";
        pending = null;
        connected = null;
        advertised = null;
        attempted = null;
        notified = null;
        follow = false;
        polling = false;
        publishing = false;
        joining = false;
        inWorld = false;
        nextPoll = 0;
        nextPublish = 0;
        nextTravel = 0;
    }

    /**
     * Accepts the cookie only if there is an active account, a party and a loaded level, and the
     * local player is its leader. The intent must exactly match an enum name. Running `tick` first
     * makes sure `connected` reflects the current world before it is rewritten.
     */
    public static boolean receiveCookie(String cookie, String intent, String name) {
        final ViaFabricPlusBedrock impl = ViaFabricPlusBedrock.impl();
        final BedrockAuthManager active = impl.account().get();
        final BedrockPartyService.Party party = BedrockPartyService.current(active);
        if (active == null || party == null || Minecraft.getInstance().level == null) {
            return false;
        }
        final XblUserProfile profile = active.getXboxUserProfile().getCached();
        if (profile == null || !profile.getId().equals(party.leaderXuid())) {
            return false;
        }

        final BedrockPartyDestination.Intent parsed;
        try {
            parsed = BedrockPartyDestination.Intent.valueOf(intent);
        } catch (IllegalArgumentException ignored) {
            return false;
        }

        tick(Minecraft.getInstance());
        if (connected == null) {
            return false;
        }

        // Keeps the target but takes the new name, cookie and intent. Zeroing `nextPublish` lets
        // the next tick publish the updated record.
        connected = new BedrockPartyDestination(connected.type(), connected.id(), connected.port(), name, cookie, parsed);
        nextPublish = 0;
        return true;
    }

    public static void tick(Minecraft minecraft) {
        final ViaFabricPlusBedrock impl = ViaFabricPlusBedrock.impl();
        if (impl == null || impl.account() == null) {
            return;
        }
        final BedrockAuthManager active = impl.account().get();
        final BedrockPartyService.Party party = BedrockPartyService.current(active);

        // With no party, the party id is compared as "".
        if (active != account || !Objects.equals(partyId, party == null ? "" : party.id())) {
            // A prepared destination survives a party change, but not an account switch
            final BedrockPartyDestination prepared = account != null && active != account ? null : pending;
            reset();
            account = active;
            partyId = party == null ? "" : party.id();
            pending = prepared;
        }

        // Only worlds reached through the latest Bedrock target version count as being in a world.
        final boolean world = minecraft.level != null
                && ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST);
        if (world && !inWorld) {
            connected = pending;
            pending = null;
            // Without a prepared destination, the current server entry becomes an External
            // destination, with the default port substituted.
            if (connected == null && minecraft.getCurrentServer() != null) {
                final ServerData server = minecraft.getCurrentServer();
                final ServerAddress address = ServerAddress.parseString(
                        impl.settings().replaceDefaultPort(server.ip, BedrockProtocolVersion.BEDROCK_LATEST));
                // NetherNet connections use a placeholder address that cannot be shared
                if (!server.ip.equals("nethernet.viafabricplus.localhost")) {
                    connected = new BedrockPartyDestination(BedrockPartyDestination.Type.External,
                            address.getHost(), address.getPort(), server.name, "",
                            BedrockPartyDestination.Intent.Notify);
                }
            }
        } else if (!world && inWorld) {
            connected = null;
        }
        inWorld = world;

        if (party == null || active == null) {
            return;
        }
        final XblUserProfile profile = active.getXboxUserProfile().getCached();
        if (profile == null) {
            return;
        }
        final boolean leader = profile.getId().equals(party.leaderXuid());
        // On a leader change, the party's current destination is taken as already advertised, so a
        // new leader publishes only if it is somewhere else.
        if (!leaderId.equals(party.leaderXuid())) {
            leaderId = party.leaderXuid();
            advertised = party.destination();
            attempted = null;
            nextPublish = 0;
        }
        // A disconnect screen discards a prepared destination, so a failed join isn't applied on a
        // later world entry.
        if (minecraft.gui.screen() instanceof DisconnectedScreen) {
            pending = null;
        }

        final long now = System.nanoTime();
        // Refreshes every 5 seconds, or 30 after an error. A stale callback returns early; `reset`
        // has already cleared `polling` by then.
        if (!polling && now >= nextPoll) {
            polling = true;
            nextPoll = now + TimeUnit.SECONDS.toNanos(5);
            final String expected = party.id();
            BedrockPartyService.refresh(active).whenComplete((refreshed, error) -> minecraft.execute(() -> {
                if (account != active || !partyId.equals(expected)) {
                    return;
                }
                polling = false;
                if (error != null) {
                    nextPoll = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                }
            }));
        }

        // `connected` may be null; null is then passed to `setDestination`. On failure the publish
        // is retried after 30 seconds.
        if (leader && !publishing && now >= nextPublish && !Objects.equals(connected, advertised)) {
            final BedrockPartyDestination destination = connected;
            final String expected = party.id();
            publishing = true;
            BedrockPartyService.setDestination(active, destination)
                    .whenComplete((ignored, error) -> minecraft.execute(() -> {
                        if (account != active || !partyId.equals(expected)) {
                            return;
                        }
                        publishing = false;
                        if (error == null) {
                            advertised = destination;
                        } else {
                            nextPublish = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                        }
                    }));
        }

        final BedrockPartyDestination destination = party.destination();
        // When `notified` is null, `sameTarget` is false, so the intent comparison is skipped. The
        // toast fires for a new target or a changed intent, but not when the player is already
        // there.
        if (!leader && destination != null
                && (!destination.sameTarget(notified) || destination.intent() != notified.intent())
                && !destination.sameTarget(connected)) {
            notified = destination;
            // Each new notification pushes automatic travel 7 seconds out.
            nextTravel = now + TimeUnit.SECONDS.toNanos(7);
            final boolean automatic = follow && destination.intent() != BedrockPartyDestination.Intent.OptIn;
            VFPScreen.showToast(Component.literal("Party loading: "
                    + (destination.name().isBlank() ? "host's world" : destination.name())
                    + (automatic ? ". Travel starts in 7 seconds. Turn off Travel with host to stay."
                    : ". Open Party and choose Join host to follow.")));
        }

        // Automatic join needs a non-leader who is following and not already joining, and an
        // intent other than OptIn. The delay must have elapsed, and the target must be neither
        // already attempted nor already connected.
        if (!leader && follow && !joining && destination != null && destination.intent() != BedrockPartyDestination.Intent.OptIn
                && now >= nextTravel && !destination.sameTarget(attempted) && !destination.sameTarget(connected)) {
            joinHost();
        }
    }

    public static void joinHost() {
        final BedrockAuthManager active = account;
        final BedrockPartyService.Party party = BedrockPartyService.current(active);
        // Uses the state's `account`, not the live one, and does nothing while a join is running.
        if (active == null || party == null || party.destination() == null || joining) {
            return;
        }

        final BedrockPartyDestination destination = party.destination();
        final String expected = party.id();
        // Set before the async work, so even a failed attempt isn't retried automatically.
        attempted = destination;
        joining = true;
        // Each type yields a future of the connect action, which runs later on the client thread.
        final CompletableFuture<Runnable> connection = switch (destination.type()) {
            case Realm -> {
                final BedrockRealmsService realms = new BedrockRealmsService(
                        MinecraftAuth.createHttpClient(),
                        "1.26.51",
                        active.getRealmsXstsToken()
                );
                // Fails unless the host's Realm id appears in the player's Realm list.
                yield realms.getWorldsAsync()
                        .thenCompose(worlds -> realms.joinWorldAsync(worlds.stream()
                                .filter(world -> world.getId() == Long.parseLong(destination.id()))
                                .findFirst()
                                .orElseThrow(() -> new IllegalStateException("The host's Realm is not in your Realm list"))))
                        .thenApply(info -> () -> connect(info));
            }
            case External -> CompletableFuture.completedFuture(() -> ConnectionUtil.connect(
                    (destination.id().contains(":") ? "[" + destination.id() + "]" : destination.id()) + ":" + destination.port(),
                    BedrockProtocolVersion.BEDROCK_LATEST));
            case P2P -> BedrockFriendsService.joinHandle(active, destination.id())
                    .thenApply(joined -> () -> BedrockConnectionUtil.connectNetherNet(joined.address()));
            case Gathering -> CompletableFuture.failedFuture(new IllegalStateException("This destination requires a gathering client"));
        };
        connection.whenComplete((connect, error) -> Minecraft.getInstance().execute(() -> {
            if (account != active || !partyId.equals(expected)) {
                return;
            }
            // Cleared before the destination check, so a result dropped below doesn't block later
            // joins.
            joining = false;
            final BedrockPartyService.Party current = BedrockPartyService.current(active);
            // The result is dropped if the party or its destination changed while the join was
            // resolving.
            if (current == null || !current.id().equals(expected) || !destination.sameTarget(current.destination())) {
                return;
            }
            if (error != null) {
                VFPScreen.showToast(BedrockXboxError.describe(error));
                return;
            }
            final Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                minecraft.disconnectWithProgressScreen();
            }
            // Preparing the destination makes `tick` record it as `connected`, and
            // `sameTarget(connected)` then stops further automatic joins to it.
            prepare(destination);
            connect.run();
        }));
    }

    /**
     * Chooses the transport by network protocol, ignoring case. Any other protocol throws.
     */
    public static void connect(RealmsJoinInformation info) {
        final String protocol = info.getNetworkProtocol();
        if (protocol.equalsIgnoreCase("DEFAULT")) {
            ConnectionUtil.connect(info.getAddress(), BedrockProtocolVersion.BEDROCK_LATEST);
        } else if (protocol.equalsIgnoreCase("NETHERNET")) {
            BedrockConnectionUtil.connectNetherNet(new NetherNetAddress(info.getAddress()));
        } else if (protocol.equalsIgnoreCase("NETHERNET_JSONRPC")) {
            BedrockConnectionUtil.connectNetherNet(new NetherNetJsonRpcAddress(info.getAddress()));
        } else {
            throw new IllegalArgumentException("Unsupported Realm network protocol");
        }
    }
}
