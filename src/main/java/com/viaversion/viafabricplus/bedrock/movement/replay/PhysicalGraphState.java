/*
 * Holds an identity-keyed snapshot of several actors' states and the control lease it was taken
 * under. The snapshot is used to vet server commands and to build deferred state changes. capture
 * stores full physical state for the listed actors and only relationship state for the other
 * members, and recapture retakes each entry in the same kind. changesSince compares two snapshots
 * and returns a Changes list that runs later, in order.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.raphimc.viabedrock.api.model.ActorMotionCommand;
import net.raphimc.viabedrock.api.model.PlayerCorrection;

public final class PhysicalGraphState {
    private final Map<Entity, PhysicalActorState> actors;
    private final long controlLease;

    private PhysicalGraphState(
        final Map<Entity, PhysicalActorState> actors, final long controlLease
    ) {
        // The caller's map is copied into an unmodifiable identity map, so later edits to it don't
        // leak in and entities are matched by reference.
        this.actors = Collections.unmodifiableMap(new IdentityHashMap<>(actors));
        this.controlLease = controlLease;
    }

    public static PhysicalGraphState capture(
        final Iterable<Entity> actors, final Iterable<Entity> members, final long controlLease
    ) {
        final Map<Entity, PhysicalActorState> values = new IdentityHashMap<>();
        actors.forEach(actor -> values.put(actor, PhysicalActorState.capture(actor)));
        members.forEach(actor -> {
            // Entries from actors take precedence, so a member that was already captured in full
            // is not reduced to relationships only.
            if (!values.containsKey(actor)) values.put(actor, PhysicalActorState.relationships(actor));
        });
        return new PhysicalGraphState(values, controlLease);
    }

    public PhysicalActorState correctionTarget(
        final Entity actor, final LocalPlayer player, final PlayerCorrection command, final long currentLease
    ) {
        final PhysicalActorState state = actors.get(actor);
        // Vehicle corrections fail once the lease has moved on since capture; other corrections
        // ignore the lease.
        return state != null && state.accepts(command, player) && (!command.vehicle() || controlLease == currentLease)
            ? state : null;
    }

    public boolean acceptsMotion(
        final Entity actor,
        final LocalPlayer player,
        final ActorMotionCommand command,
        final long currentLease
    ) {
        final PhysicalActorState state = actors.get(actor);
        return state != null && state.accepts(command, player)
            && (!command.vehicle() || controlLease == currentLease);
    }

    public boolean valid(final LocalPlayer player) {
        // Each stored state must be valid for the player; an empty snapshot counts as valid.
        return actors.values().stream().allMatch(actor -> actor.valid(player));
    }

    public void restore() {
        actors.values().forEach(PhysicalActorState::restore);
    }

    /**
     * Keeps the same keys and lease, so a recapture lines up entry by entry with its source in
     * changesSince.
     */
    public PhysicalGraphState recapture() {
        final Map<Entity, PhysicalActorState> values = new IdentityHashMap<>();
        actors.forEach((actor, previous) -> values.put(
            actor, previous.physical() ? PhysicalActorState.capture(actor) : PhysicalActorState.relationships(actor)
        ));
        return new PhysicalGraphState(values, controlLease);
    }

    public Changes changesSince(final PhysicalGraphState previous) {
        final List<Runnable> changes = new ArrayList<>();
        // Actors found only in previous produce no change.
        actors.forEach((actor, value) -> {
            final PhysicalActorState before = previous.actors.get(actor);
            // Actors without a comparable earlier state are restored completely
            if (before == null || before.physical() != value.physical()) changes.add(value::restore);
            else {
                // A metadata difference is written to the replay context's per-UUID override,
                // which needs an entered replay scope when the change runs.
                if (!Objects.equals(value.metadata(), before.metadata())) {
                    changes.add(() -> PhysicalReplayContext.actor(value.uuid(), value.metadata()));
                }
                // The inner diff is computed now; only its apply is deferred.
                changes.add(value.state().changesSince(before.state())::apply);
            }
        });
        return new Changes(changes);
    }

    public record Changes(List<Runnable> values) {
        public Changes {
            // List.copyOf makes the list unmodifiable and rejects null entries.
            values = List.copyOf(values);
        }

        public void apply() {
            values.forEach(Runnable::run);
        }
    }
}
