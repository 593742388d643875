/*
 * Replacement of extended ViaBedrock's NativeProjectileOwners, written from the mod's calls: keeps the latest owner
 * message of each projectile and hands projectile and owner to the assigner once both are found by the lookup. A
 * message whose projectile or owner is not there yet waits for that actor to spawn; a removed projectile drops its
 * message, a removed owner leaves it waiting for the owner to come back.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class NativeProjectileOwners<E> {
    private final Function<NativeProjectileOwnerMessage.Target, E> lookup;
    private final BiConsumer<E, E> assign;
    /// Per projectile entity id: the latest message and what it was handed on with.
    private final Map<Integer, Entry<E>> messages = new LinkedHashMap<>();

    public NativeProjectileOwners(final Function<NativeProjectileOwnerMessage.Target, E> lookup, final BiConsumer<E, E> assign) {
        this.lookup = lookup;
        this.assign = assign;
    }

    public void apply(final NativeProjectileOwnerMessage message) {
        final Entry<E> entry = new Entry<>(message);
        messages.put(message.projectile().entityId(), entry);
        resolve(entry);
    }

    /// Hands on the waiting messages that name the new actor.
    public void actorSpawned(final int entityId, final UUID uuid) {
        for (final Entry<E> entry : List.copyOf(messages.values())) {
            final NativeProjectileOwnerMessage message = entry.message;
            if (!entry.assigned() && (message.projectile().matches(entityId, uuid)
                    || message.owner() != null && message.owner().matches(entityId, uuid))) {
                resolve(entry);
            }
        }
    }

    public void actorRemoved(final int entityId, final UUID uuid, final E entity) {
        final List<Integer> dropped = new ArrayList<>();
        for (final Map.Entry<Integer, Entry<E>> entry : messages.entrySet()) {
            final Entry<E> value = entry.getValue();
            if (value.projectile == entity || value.message.projectile().matches(entityId, uuid)) {
                dropped.add(entry.getKey());
            } else if (value.owner == entity && entity != null
                    || value.message.owner() != null && value.message.owner().matches(entityId, uuid)) {
                value.projectile = null;
                value.owner = null;
            }
        }
        dropped.forEach(messages::remove);
    }

    public void clear() {
        messages.clear();
    }

    private void resolve(final Entry<E> entry) {
        final E projectile = lookup.apply(entry.message.projectile());
        if (projectile == null) {
            return;
        }
        final E owner = entry.message.owner() == null ? null : lookup.apply(entry.message.owner());
        if (entry.message.owner() != null && owner == null) {
            return;
        }
        assign.accept(projectile, owner);
        entry.projectile = projectile;
        entry.owner = owner;
    }

    /// A kept message and, once handed on, the projectile and owner it was handed on with.
    private static final class Entry<E> {
        private final NativeProjectileOwnerMessage message;
        private E projectile;
        private E owner;

        private Entry(final NativeProjectileOwnerMessage message) {
            this.message = message;
        }

        private boolean assigned() {
            return projectile != null;
        }
    }
}
