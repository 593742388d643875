/*
 * Thread-local context that lets a recorded physics step be run again with the same inputs.
 * Recording runs a PhysicalStep's run with RECORDING set: input polls, item use and collision
 * caches are captured into the step, and equipment is captured when the step is built. Replay runs
 * inside a scope opened by enter. replay installs the step in the State, and the accessors then
 * return the recorded values, or the State's overrides, in place of live ones. Outside a scope
 * each accessor falls back to its live value.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.player.ClientInput;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.PlayerInputPermissions;

public final class PhysicalReplayContext {
    /**
     * Replay state; at most one scope per thread, enforced by enter.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
    /**
     * Step being recorded; record saves and restores the previous value so recordings can nest.
     */
    private static final ThreadLocal<PhysicalStep> RECORDING = new ThreadLocal<>();

    private PhysicalReplayContext() {
    }

    public static Scope enter(
        final Level level, final Connection connection, final Set<Entity> predictedActors
    ) {
        if (CURRENT.get() != null) throw new IllegalStateException("Physical replay is already running");
        CURRENT.set(new State(level, connection, predictedActors));
        // The returned Scope clears the state on close, so using it with try-with-resources ends
        // replay even if a step throws.
        return CURRENT::remove;
    }

    public static boolean replaying() {
        return CURRENT.get() != null;
    }

    public static boolean predicts(final Entity actor) {
        final State state = CURRENT.get();
        // During a step its own predicted set decides; between steps the scope-wide set does.
        return state != null && (state.step == null ? state.actors : state.step.predictedActors).contains(actor);
    }

    public static boolean recording() {
        return RECORDING.get() != null;
    }

    /**
     * Only the connection given to enter is suppressed; others stay live.
     */
    public static boolean suppressesNetwork(final Connection connection) {
        final State state = CURRENT.get();
        return state != null && state.connection == connection;
    }

    /**
     * The override stays null, and the live value is used, until restorePermissions sets it; that
     * setter and restoreGameMode need an entered scope.
     */
    public static PlayerInputPermissions permissions(final PlayerInputPermissions live) {
        final State state = CURRENT.get();
        return state == null || state.permissions == null ? live : state.permissions;
    }

    public static void restorePermissions(final PlayerInputPermissions value) {
        CURRENT.get().permissions = value;
    }

    public static GameType gameMode(final GameType live) {
        final State state = CURRENT.get();
        return state == null || state.gameMode == null ? live : state.gameMode;
    }

    public static void restoreGameMode(final GameType value) {
        CURRENT.get().gameMode = value;
    }

    public static Entity camera(final Entity liveCamera) {
        final State state = CURRENT.get();
        return state == null || state.step == null ? liveCamera : state.step.camera;
    }

    /**
     * Stores item use only while recording; a later record for the same actor replaces the earlier
     * one.
     */
    public static void recordItemUse(final Entity actor, final PhysicalItemUse use) {
        final PhysicalStep recording = RECORDING.get();
        if (recording != null) recording.itemUse.put(actor, use);
    }

    /**
     * Replay fails fast instead of using live item use when the step holds no entry for the actor.
     */
    public static PhysicalItemUse itemUse(final Entity actor) {
        final State state = CURRENT.get();
        if (state == null || state.step == null || !state.step.itemUse.containsKey(actor)) {
            throw new IllegalStateException("Historical physics requested unrecorded item-use input");
        }
        return state.step.itemUse.get(actor);
    }

    public static ItemStack equipment(final LivingEntity actor, final EquipmentSlot slot) {
        final State state = CURRENT.get();
        if (state == null || state.step == null) return null;
        final Map<EquipmentSlot, ItemStack> equipment = state.step.equipment.get(actor);
        // Each captured living actor has every slot filled at step construction; a copy is
        // returned so replayed physics cannot change the snapshot.
        return equipment == null ? null : equipment.get(slot).copy();
    }

    public static void frame(final long frame) {
        CURRENT.get().frame = frame;
    }

    /**
     * Reports the frame before the current one: after frame(10) it returns 9, and before any frame
     * call it returns -2.
     */
    public static long completedFrame(final long liveFrame) {
        final State state = CURRENT.get();
        return state == null ? liveFrame : state.frame - 1L;
    }

    /**
     * Boxed so null means no replay step on this level.
     */
    public static Long gameTime(final Level level) {
        final State state = CURRENT.get();
        return state == null || state.level != level || state.step == null ? null : state.step.gameTime;
    }

    public static NativeActorMessage.Snapshot actor(
        final UUID uuid, final Supplier<NativeActorMessage.Snapshot> live
    ) {
        final State state = CURRENT.get();
        return state == null || !state.metadata.containsKey(uuid) ? live.get() : state.metadata.get(uuid);
    }

    public static void actor(
        final UUID uuid, final NativeActorMessage.Snapshot value
    ) {
        CURRENT.get().metadata.put(uuid, value);
    }

    /**
     * Caches are made once per actor per step, starting from the actor's current position.
     */
    public static PhysicalCollisionCache collisions(final Entity actor) {
        final State state = CURRENT.get();
        if (state != null) {
            // While replaying, caches are seeded with the collision inputs captured during recording
            if (state.step == null || !state.step.predictedActors.contains(actor)) return null;
            return state.collisions.computeIfAbsent(
                actor, value -> new PhysicalCollisionCache(
                    PhysicalCollisions.position(value.position()),
                    state.step.collisionInputs.get(value)
                )
            );
        }
        final PhysicalStep recording = RECORDING.get();
        // While recording, caches start unseeded and are snapshotted when record finishes.
        if (recording == null || !recording.predictedActors.contains(actor)) return null;
        return recording.collisions.computeIfAbsent(actor, value ->
            new PhysicalCollisionCache(PhysicalCollisions.position(value.position()), null)
        );
    }

    public static void poll(final ClientInput input, final Runnable livePoll) {
        final State state = CURRENT.get();
        if (state != null) {
            // Replay hands out the recorded inputs in poll order; asking for more than were
            // recorded throws.
            if (state.step == null || state.poll >= state.step.inputs.size()) {
                throw new IllegalStateException("Historical physics requested an unrecorded input poll");
            }
            state.step.inputs.get(state.poll++).restore(input);
        } else {
            livePoll.run();
            final PhysicalStep recording = RECORDING.get();
            // While recording, the input is captured after the live poll has filled it.
            if (recording != null) recording.inputs.add(PhysicalInput.capture(input));
        }
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private static final class State {
        private final Level level;
        private final Connection connection;
        private final Set<Entity> actors;
        private final Map<UUID, NativeActorMessage.Snapshot> metadata = new HashMap<>();
        private PlayerInputPermissions permissions;
        private GameType gameMode;
        /**
         * Starts at -1 until frame is called.
         */
        private long frame = -1L;
        private PhysicalStep step;
        private final Map<Entity, PhysicalCollisionCache> collisions = new IdentityHashMap<>();
        /**
         * Index of the next recorded input to hand out; reset around each replay.
         */
        private int poll;

        private State(
            final Level level, final Connection connection, final Set<Entity> actors
        ) {
            this.level = level;
            this.connection = connection;
            this.actors = actors;
        }
    }

    public static final class PhysicalStep {
        private final long gameTime;
        private final Runnable run;
        /**
         * Action run on replay; the shorter constructor makes it the same as run.
         */
        private final Runnable historical;
        private final Set<Entity> predictedActors;
        private final Entity camera;
        private final Map<Entity, PhysicalItemUse> itemUse = new IdentityHashMap<>();
        private final Map<LivingEntity, Map<EquipmentSlot, ItemStack>> equipment = new IdentityHashMap<>();
        private final List<PhysicalInput> inputs = new ArrayList<>();
        /**
         * Collision snapshots taken at the end of record, used to seed replay caches.
         */
        private final Map<Entity, PhysicalCollisionCache.Snapshot> collisionInputs = new IdentityHashMap<>();
        private final Map<Entity, PhysicalCollisionCache> collisions = new IdentityHashMap<>();

        public PhysicalStep(
            final long gameTime, final Set<Entity> predictedActors,
            final Entity camera, final Iterable<Entity> actors, final Runnable run
        ) {
            this(gameTime, predictedActors, camera, actors, run, run);
        }

        public PhysicalStep(
            final long gameTime, final Set<Entity> predictedActors,
            final Entity camera, final Iterable<Entity> actors,
            final Runnable run, final Runnable historical
        ) {
            this.gameTime = gameTime;
            this.run = run;
            this.historical = historical;
            // Predicted actors are copied into an unmodifiable identity set, so later edits by the
            // caller don't change the step.
            final Set<Entity> owned = Collections.newSetFromMap(new IdentityHashMap<>());
            owned.addAll(predictedActors);
            this.predictedActors = Collections.unmodifiableSet(owned);
            this.camera = camera;
            // Equipment of every living actor is captured when the step is built, not when it is
            // recorded or replayed.
            actors.forEach(actor -> {
                if (!(actor instanceof LivingEntity living)) return;
                final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
                for (final EquipmentSlot slot : EquipmentSlot.values()) {
                    equipment.put(slot, living.getItemBySlot(slot).copy());
                }
                this.equipment.put(living, equipment);
            });
        }

        public void record() {
            final PhysicalStep previous = RECORDING.get();
            RECORDING.set(this);
            try {
                run.run();
            } finally {
                // Snapshots are taken even if run throws, and the live caches are cleared so a
                // later record starts fresh.
                collisions.forEach((actor, cache) -> collisionInputs.put(actor, cache.snapshot()));
                collisions.clear();
                if (previous == null) RECORDING.remove();
                else RECORDING.set(previous);
            }
        }

        /**
         * Needs a scope opened by enter; the State is given this step, a reset poll index and
         * empty caches.
         */
        public void replay() {
            final State state = CURRENT.get();
            state.step = this;
            state.poll = 0;
            state.collisions.clear();
            try {
                historical.run();
                // Polling fewer inputs than were recorded also fails, so record and replay must
                // poll the same number of times.
                if (state.poll != inputs.size()) {
                    throw new IllegalStateException("Historical physics skipped a recorded input poll");
                }
            } finally {
                // Cleared even on failure, so the accessors fall back to scope-level values
                // between steps.
                state.step = null;
                state.poll = 0;
                state.collisions.clear();
            }
        }
    }
}
