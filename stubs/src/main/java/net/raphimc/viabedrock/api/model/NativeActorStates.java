/*
 * Replacement of extended ViaBedrock's NativeActorStates, written from the mod's calls: the latest metadata, bounds,
 * movement and animation states per actor, with lookups by runtime and unique id and the shield-raise progress.
 */
package net.raphimc.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public final class NativeActorStates {
    /// Shield-raise progress gained or lost per tick.
    private static final float SHIELD_STEP = 0.25F;

    private final Map<UUID, NativeActorMessage.Snapshot> snapshots = new HashMap<>();
    private final Map<Long, UUID> byRuntimeId = new HashMap<>();
    private final Map<Long, UUID> byUniqueId = new HashMap<>();
    private final Map<UUID, NativeActorBoundsMessage> bounds = new HashMap<>();
    private final Map<UUID, NativeMovementSources> movements = new HashMap<>();
    private final Map<UUID, NativeAnimationControllers> animations = new HashMap<>();
    /// Per actor: shield-raise progress at the previous and at the latest tick.
    private final Map<UUID, float[]> shields = new HashMap<>();

    public void apply(final NativeActorMessage message, final UUID localPlayer) {
        if (message instanceof NativeActorMessage.Snapshot snapshot) {
            final NativeActorMessage.Snapshot previous = snapshots.put(snapshot.uuid(), snapshot);
            if (previous != null) {
                byRuntimeId.remove(previous.runtimeId(), previous.uuid());
                if (previous.uniqueId() != null) {
                    byUniqueId.remove(previous.uniqueId(), previous.uuid());
                }
            }
            byRuntimeId.put(snapshot.runtimeId(), snapshot.uuid());
            if (snapshot.uniqueId() != null) {
                byUniqueId.put(snapshot.uniqueId(), snapshot.uuid());
            }
        }
    }

    public void apply(final NativeActorBoundsMessage message, final UUID localPlayer) {
        bounds.put(message.uuid(), message);
    }

    /// The local player moves itself, so commands for it are not kept.
    public void apply(final ActorSpatialCommand message, final UUID localPlayer) {
        if (!message.uuid().equals(localPlayer)) {
            movements.put(message.uuid(), new NativeMovementSources(message));
        }
    }

    /// A command of another lifetime than the kept one starts a new command record for the actor.
    public void apply(final NativeAnimationMessage message, final UUID localPlayer) {
        NativeAnimationControllers current = animations.get(message.uuid());
        if (current == null || !current.lifetime().equals(message.lifetime())) {
            current = new NativeAnimationControllers(message.lifetime());
            animations.put(message.uuid(), current);
        }
        current.command(message);
    }

    public NativeActorMessage.Snapshot get(final UUID uuid) {
        return snapshots.get(uuid);
    }

    public NativeActorMessage.Snapshot getByRuntimeId(final long runtimeId) {
        final UUID uuid = byRuntimeId.get(runtimeId);
        return uuid == null ? null : snapshots.get(uuid);
    }

    public UUID uuidByUniqueId(final long uniqueId) {
        return byUniqueId.get(uniqueId);
    }

    public NativeActorBoundsMessage bounds(final UUID uuid) {
        return bounds.get(uuid);
    }

    public NativeMovementSources movement(final UUID uuid) {
        return movements.get(uuid);
    }

    public void forEachMovement(final BiConsumer<UUID, NativeMovementSources> action) {
        Map.copyOf(movements).forEach(action);
    }

    public NativeAnimationControllers animations(final UUID uuid) {
        return animations.get(uuid);
    }

    /// Raises the shield of blocking actors and lowers the others', one step per tick.
    public void tick() {
        shields.keySet().retainAll(snapshots.keySet());
        snapshots.forEach((uuid, snapshot) -> {
            final float[] shield = shields.computeIfAbsent(uuid, key -> new float[2]);
            shield[0] = shield[1];
            shield[1] = Math.clamp(shield[1] + (snapshot.flags().contains(ActorFlags.BLOCKING) ? SHIELD_STEP : -SHIELD_STEP), 0.0F, 1.0F);
        });
    }

    /// The shield-raise progress (0 lowered, 1 raised) between the last two ticks at the frame's alpha.
    public float shieldBlockingBob(final UUID uuid, final float frameAlpha) {
        final float[] shield = shields.get(uuid);
        return shield == null ? 0.0F : shield[0] + (shield[1] - shield[0]) * Math.clamp(frameAlpha, 0.0F, 1.0F);
    }

    public void clear() {
        snapshots.clear();
        byRuntimeId.clear();
        byUniqueId.clear();
        bounds.clear();
        movements.clear();
        animations.clear();
        shields.clear();
    }
}
