/*
 * Tracks which actor owns which picking proxy entities. It keeps a map from each owner to its
 * latest snapshot and a reverse map from each proxy to its owner. apply keeps both maps in step by
 * replacing an owner's whole snapshot at once. Lookups ignore snapshots whose lifetime no longer
 * matches the lifetime function. clear() empties both maps and bumps the generation, so accept()
 * rejects messages stamped before the clear.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.raphimc.viabedrock.api.model.NativeActorPickingMessage;

public final class BedrockActorPickingState {
    private final Map<UUID, NativeActorPickingMessage.Snapshot> owners = new HashMap<>();
    private final Map<UUID, UUID> proxies = new HashMap<>();
    /**
     * Volatile because BedrockActorPicking reads it on the thread that receives the message.
     */
    private volatile long generation;

    public long generation() {
        return generation;
    }

    public boolean accept(final long receivedGeneration, final NativeActorPickingMessage message,
                          final Function<UUID, UUID> lifetimes, final UUID localPlayer) {
        return receivedGeneration == generation && apply(message, lifetimes, localPlayer);
    }

    /**
     * A Remove only takes effect when its lifetime matches the stored snapshot, so a late remove
     * cannot drop a newer snapshot. A Snapshot is refused if its owner is the local player, its
     * lifetime differs from the owner's current one, or the owner is itself a proxy. It is also
     * refused if any part's proxy is the local player, is an owner, or belongs to another owner.
     * Returns whether anything was applied.
     */
    public boolean apply(final NativeActorPickingMessage message, final Function<UUID, UUID> lifetimes,
                         final UUID localPlayer) {
        if (message instanceof NativeActorPickingMessage.Remove remove) {
            final var prior = owners.get(remove.owner());
            if (prior == null || !prior.lifetime().equals(remove.lifetime())) return false;
            remove(remove.owner());
            return true;
        }
        final var snapshot = (NativeActorPickingMessage.Snapshot) message;
        if (snapshot.owner().equals(localPlayer) || !snapshot.lifetime().equals(lifetimes.apply(snapshot.owner()))
                || proxies.containsKey(snapshot.owner())) return false;
        for (final var part : snapshot.parts()) {
            final UUID previousOwner = proxies.get(part.proxy());
            if (part.proxy().equals(localPlayer) || owners.containsKey(part.proxy())
                    || previousOwner != null && !previousOwner.equals(snapshot.owner())) return false;
        }
        // Dropping the old snapshot first unlinks proxies that the new snapshot no longer lists.
        // An empty part list leaves the owner with no entry at all.
        remove(snapshot.owner());
        if (!snapshot.parts().isEmpty()) {
            owners.put(snapshot.owner(), snapshot);
            snapshot.parts().forEach(part -> proxies.put(part.proxy(), snapshot.owner()));
        }
        return true;
    }

    private void remove(final UUID owner) {
        final var removed = owners.remove(owner);
        if (removed != null) removed.parts().forEach(part -> proxies.remove(part.proxy()));
    }

    /**
     * A snapshot with a stale lifetime is reported as absent but stays stored until replaced or
     * removed.
     */
    public NativeActorPickingMessage.Snapshot owner(final UUID uuid, final Function<UUID, UUID> lifetimes) {
        final var snapshot = owners.get(uuid);
        return snapshot == null || snapshot.lifetime().equals(lifetimes.apply(uuid)) ? snapshot : null;
    }

    public NativeActorPickingMessage.Snapshot proxyOwner(final UUID proxy, final Function<UUID, UUID> lifetimes) {
        final UUID owner = proxies.get(proxy);
        return owner == null ? null : owner(owner, lifetimes);
    }

    public NativeActorPickingMessage.Part part(final UUID proxy, final Function<UUID, UUID> lifetimes) {
        final var owner = proxyOwner(proxy, lifetimes);
        return owner == null ? null : owner.parts().stream().filter(part -> part.proxy().equals(proxy)).findFirst().orElse(null);
    }

    /**
     * A proxy with a live owner stands in for that owner and is never eligible when the owner is
     * the camera. A proxy whose owner is stale is excluded outright. An owner with a live snapshot
     * is itself excluded, so picking goes through its parts.
     */
    public boolean eligible(final UUID candidate, final Function<UUID, UUID> lifetimes, final UUID camera,
                            final Predicate<UUID> vanillaEligibility) {
        final var proxyOwner = proxyOwner(candidate, lifetimes);
        if (proxyOwner != null) return !proxyOwner.owner().equals(camera)
            && vanillaEligibility.test(proxyOwner.owner());
        return !proxies.containsKey(candidate) && owner(candidate, lifetimes) == null
            && vanillaEligibility.test(candidate);
    }

    /**
     * Bumping the generation first makes any message read before this call fail accept().
     */
    public void clear() {
        generation++;
        owners.clear();
        proxies.clear();
    }
}
