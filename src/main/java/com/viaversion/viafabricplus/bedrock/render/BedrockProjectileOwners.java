/*
 * Applies projectile-owner messages from ViaBedrock to client entities. accept captures the
 * current generation and queues the message through the client's execute. The queued task drops
 * the message if clear ran in between or if the connection is closed or no longer the active one.
 * NativeProjectileOwners resolves message targets through lookup and sets owners through assign.
 * actorSpawned and actorRemoved report entity appearance and removal to it by id and UUID.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.raphimc.viabedrock.api.model.NativeProjectileOwnerMessage;
import net.raphimc.viabedrock.api.model.NativeProjectileOwners;

public final class BedrockProjectileOwners {
    /**
     * The two callbacks connect the generic owner tracker to client entities: one resolves
     * targets, the other writes ownership.
     */
    private static final NativeProjectileOwners<Entity> OWNERS = new NativeProjectileOwners<>(
            BedrockProjectileOwners::lookup,
            BedrockProjectileOwners::assign);

    // Bumped on clear so that messages queued before it are dropped
    private static volatile long generation;

    private BedrockProjectileOwners() {
    }

    public static void accept(final Connection network, final NativeProjectileOwnerMessage message) {
        // The generation is read before queuing and compared inside the task. If accept reads 3
        // and clear raises it to 4 before the task runs, the message is dropped.
        final long epoch = generation;
        Minecraft.getInstance().execute(() -> {
            final Minecraft game = Minecraft.getInstance();
            final ClientPacketListener connection = game.getConnection();
            if (generation != epoch || !network.isConnected()
                    || connection == null || connection.getConnection() != network) {
                // The message belongs to a cleared or replaced connection
                return;
            }
            OWNERS.apply(message);
        });
    }

    public static void actorSpawned(final Entity entity) {
        OWNERS.actorSpawned(entity.getId(), entity.getUUID());
    }

    public static void actorRemoved(final Entity entity) {
        OWNERS.actorRemoved(entity.getId(), entity.getUUID(), entity);
    }

    public static void clear() {
        // The generation is raised before the tracker is cleared, so a task queued earlier fails
        // its check instead of applying to the emptied state.
        generation++;
        OWNERS.clear();
    }

    private static Entity lookup(final NativeProjectileOwnerMessage.Target reference) {
        final Minecraft game = Minecraft.getInstance();
        // With no level loaded, every target resolves to null.
        final Entity entity = game.level == null ? null : game.level.getEntity(reference.entityId());
        if (entity == null || entity.isRemoved()) {
            return null;
        }
        // Entity ids can be reused, so confirm the target is the local player or has the expected UUID
        if (reference.localPlayer()) {
            // A local-player target matches only the exact current player object, not just any
            // entity with that id.
            return entity == game.player ? entity : null;
        }
        return reference.uuid().equals(entity.getUUID()) ? entity : null;
    }

    private static void assign(final Entity source, final Entity owner) {
        // Sources that are not projectiles are ignored.
        if (source instanceof final Projectile projectile) {
            // Detach a fishing hook from the player that previously held it
            if (projectile instanceof final FishingHook hook
                    && projectile.getOwner() instanceof final Player previous
                    && previous.fishing == hook) {
                previous.fishing = null;
            }
            projectile.setOwner(owner);
        }
    }
}
