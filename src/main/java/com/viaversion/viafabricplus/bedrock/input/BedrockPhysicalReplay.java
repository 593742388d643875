/*
 * Records the local player's client physics, and that of the vehicles and passengers linked to it,
 * as replayable steps in a frame history. Later server corrections and motion commands can then be
 * placed at an earlier frame, with the frames after it replayed. The static hooks share one
 * Session: begin, preparePhysics and complete bracket each frame. The tick, passenger, dismount,
 * motion and world-physics hooks either run their action directly or record it. The correct and
 * motion entry points only queue commands, which the next prepareFrame schedules into history
 * before deciding whether to replay.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalActorState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalGraphState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalMovementCorrection;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayHistory;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.ActorMotionCommand;
import net.raphimc.viabedrock.api.model.PlayerCorrection;
import net.raphimc.viabedrock.api.model.VehiclePredictionContext;

public final class BedrockPhysicalReplay {
    /**
     * Used twice: as the history's capacity and as the staleness window for lastSeen. At frame
     * 5000 an entity last seen at 4000 is pruned (4000 < 5000 - 1000 + 1 = 4001), while one seen
     * at 4001 is kept.
     */
    private static final int HISTORY_CAPACITY = 1000;
    /**
     * The single live session; null means every hook runs its action directly and nothing is
     * recorded.
     */
    private static Session session;

    private BedrockPhysicalReplay() {
    }

    /**
     * Keeps a session only while the player belongs to the current connection and level and that
     * connection is live; otherwise it is dropped. A new Session, with empty history, is built
     * when the player or its level differs from the stored one.
     */
    public static void begin(final LocalPlayer player, final long frame) {
        final var client = Minecraft.getInstance();
        if (client.getConnection() != player.connection
                || client.level != player.level()
                || !player.connection.getConnection().isConnected()) {
            clear();
            return;
        }
        if (session == null || session.player != player || session.level != player.level()
                || session.player.connection != player.connection) {
            session = new Session(player);
        }
        session.begin(frame);
    }

    /**
     * Prepares at most once per open frame, because Session.prepareFrame returns early once
     * prepared is set; other levels are ignored.
     */
    public static void preparePhysics(final ClientLevel level) {
        if (session != null && session.level == level) {
            session.prepareFrame();
        }
    }

    /**
     * prepareFrame runs first so that a frame with no recorded hook still has history.begin called
     * before history.complete. Only the per-frame sets are cleared; actors, members and lastSeen
     * survive into later frames.
     */
    public static void complete(final long frame) {
        if (session != null) {
            session.prepareFrame();
            session.history.complete(frame);
            session.openFrame = false;
            session.frameActors.clear();
            session.frameMembers.clear();
        }
    }

    /**
     * Bumping the lease makes vehicle corrections and vehicle motions scheduled under the old
     * value fail their history predicates, because those compare controlLease with the lease
     * captured at scheduling time.
     */
    public static void controlChanged() {
        if (session != null) {
            session.controlLease++;
        }
    }

    /**
     * Corrections are only queued here; scheduleCommands places them into history on the next
     * prepareFrame, after the actor has been resolved and checked.
     */
    public static void correct(final PlayerCorrection correction) {
        final var client = Minecraft.getInstance();
        if (session == null || client.player != session.player || client.level != session.level
                || client.getConnection() != session.player.connection
                || !session.player.connection.getConnection().isConnected()) {
            return;
        }
        session.commands.add(new Correction(correction));
    }

    /**
     * Motion is applied at once by receiveMotion and also queued so it can be scheduled into
     * history on the next prepareFrame.
     */
    public static void motion(final ActorMotionCommand command) {
        final var client = Minecraft.getInstance();
        if (session == null || client.player != session.player || client.level != session.level
                || client.getConnection() != session.player.connection
                || !session.player.connection.getConnection().isConnected()) {
            return;
        }
        session.receiveMotion(command);
    }

    // Sends the corrected player pose once, plus the controlled vehicle's position if any.
    public static void synchronizeCorrectedPosition(final LocalPlayer player) {
        if (session == null || session.player != player || !session.positionSync) {
            return;
        }
        // The flag is reset before sending, so each set of positionSync by an applied correction
        // or motion yields one packet.
        session.positionSync = false;
        player.connection.send(new ServerboundMovePlayerPacket.PosRot(
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.onGround(),
                player.horizontalCollision));
        final var vehicle = player.getRootVehicle();
        // The vehicle packet is sent only when the player is riding, is the controlling passenger
        // and the vehicle is locally authoritative.
        if (vehicle != player && vehicle.getControllingPassenger() == player
                && vehicle.isLocalInstanceAuthoritative()) {
            player.connection.send(ServerboundMoveVehiclePacket.fromEntity(vehicle));
        }
    }

    /**
     * True from begin until complete, whether or not the frame has been prepared yet.
     */
    public static boolean active() {
        return session != null && session.openFrame;
    }

    public static void clear() {
        session = null;
    }

    /**
     * During replay the tick runs unrecorded so history can re-execute it. Outside replay it is
     * recorded only for the player's root entity when that is the player itself, or a boat or
     * horse the player controls with local authority. A player in a minecart, for example, has a
     * root that is neither, so the tick runs live.
     */
    public static void rootTick(final ClientLevel level, final Entity actor, final Runnable tick) {
        if (PhysicalReplayContext.replaying()) {
            tick.run();
            return;
        }
        if (session == null || session.level != level || actor != session.player.getRootVehicle()
                || (actor != session.player
                && (!(actor instanceof AbstractBoat || actor instanceof AbstractHorse)
                || actor.getControllingPassenger() != session.player
                || !actor.isLocalInstanceAuthoritative()))) {
            tick.run();
            return;
        }

        session.record(tick);
    }

    /**
     * During replay only passengers the replay context predicts are ticked; others are skipped
     * entirely. Outside replay only the player's rider tick is recorded, and not while another
     * recording is in progress, because that outer step already covers it.
     */
    public static void passengerTick(final ClientLevel level, final Entity vehicle, final Entity passenger,
                                     final Runnable tick) {
        if (PhysicalReplayContext.replaying()) {
            if (PhysicalReplayContext.predicts(passenger)) {
                tick.run();
            }
            return;
        }
        if (session == null || session.level != level || passenger != session.player
                || PhysicalReplayContext.recording()) {
            tick.run();
            return;
        }
        // Track the vehicle and capture its state before the rider tick is recorded.
        session.trackVehicle(vehicle);
        final var observation = PhysicalActorState.capture(vehicle);
        // The restore happens only inside replay; the live run just ticks.
        session.record(() -> {
            // During replay, restore the vehicle state observed when the tick was first recorded.
            if (PhysicalReplayContext.replaying()) {
                observation.restore();
            }
            tick.run();
        });
    }

    /**
     * Wraps a change of a vehicle's passenger list. It is recorded only when the vehicle is
     * tracked, or when the player rides it directly or indirectly or is among the new passengers.
     */
    public static void passengers(final ClientLevel level, final Entity vehicle, final List<Entity> passengers,
                                  final Runnable live) {
        if (session == null || session.level != level || !session.relevant(vehicle, passengers)) {
            live.run();
            return;
        }
        session.trackVehicle(vehicle);
        // Involved entities are the vehicle, its current passengers, the new passengers and the
        // vehicle each of those is currently riding.
        final var involved = Collections.<Entity>newSetFromMap(new IdentityHashMap<>());
        involved.add(vehicle);
        involved.addAll(vehicle.getPassengers());
        involved.addAll(passengers);
        // Also include the current vehicle of every involved actor.
        for (final var passenger : List.copyOf(involved)) {
            if (passenger.getVehicle() != null) {
                involved.add(passenger.getVehicle());
            }
        }
        session.trackMembers(involved);
        // Captures only vehicles the player neither is nor controls, namely the target vehicle and
        // any involved entity that has passengers, so replay starts them from their observed
        // state.
        final var observations = involved.stream()
                .filter(actor -> actor != session.player && actor.getControllingPassenger() != session.player)
                .filter(actor -> actor == vehicle || actor.isVehicle())
                .map(PhysicalActorState::capture).toList();
        final var player = session.player;
        final Runnable historical = () -> {
            observations.forEach(PhysicalActorState::restore);
            // Checked before ejecting, so the yaw is aligned only when the player mounts a boat it
            // was not already riding.
            final var mounted = vehicle.hasIndirectPassenger(player);
            vehicle.ejectPassengers();
            for (final var passenger : passengers) {
                passenger.startRiding(vehicle, true, false);
                // Align the player's yaw with a boat it was not already riding.
                if (passenger == player && !mounted && vehicle instanceof AbstractBoat) {
                    player.yRotO = vehicle.getYRot();
                    player.setYRot(vehicle.getYRot());
                    player.setYHeadRot(vehicle.getYRot());
                }
            }
        };
        // The live runnable runs now; historical is the variant used when the step is replayed.
        session.admit(involved, live, historical);
    }

    public static void dismount(final Entity actor, final Runnable action) {
        // Dismounts of tracked actors are admitted as steps so replay repeats them.
        if (PhysicalReplayContext.replaying() || PhysicalReplayContext.recording()
                || session == null || !session.allActors().contains(actor)) {
            action.run();
            return;
        }
        // The actor and its current vehicle form the involved set; the same action serves as both
        // the live and the historical run.
        final var involved = Collections.<Entity>newSetFromMap(new IdentityHashMap<>());
        involved.add(actor);
        if (actor.getVehicle() != null) {
            involved.add(actor.getVehicle());
        }
        session.trackMembers(involved);
        session.admit(involved, action, action);
    }

    /**
     * applyingMotion is checked first, so a motion received from the server passes through
     * unrecorded even during replay. Otherwise, during replay, only predicted actors move. Outside
     * replay only entities in actors are recorded, not mere members.
     */
    public static void motion(final Entity actor, final Runnable action) {
        if (session != null && session.applyingMotion) {
            action.run();
            return;
        }
        if (PhysicalReplayContext.replaying()) {
            if (PhysicalReplayContext.predicts(actor)) {
                action.run();
            }
            return;
        }
        if (session == null || !session.actors.contains(actor) || PhysicalReplayContext.recording()) {
            action.run();
            return;
        }
        // Once prepared, the step goes straight into the current frame's history.
        if (session.openFrame && session.prepared) {
            session.record(Set.of(actor), action);
        } else {
            // Before the frame is prepared, keep the recorded step for admission as external input.
            final var recorded = session.observe(Set.of(actor), action);
            recorded.record();
            session.external.add(recorded::replay);
        }
    }

    /**
     * Level-wide physics is recorded for the session's level; record itself runs the action
     * directly when no frame is open.
     */
    public static void worldPhysics(final Level level, final Runnable action) {
        if (session == null || session.level != level || PhysicalReplayContext.replaying()) {
            action.run();
            return;
        }
        session.record(action);
    }

    /**
     * Sealed to the two records, so the switch in scheduleCommands covers every case without a
     * default.
     */
    private sealed interface Command permits Correction, Motion {
    }

    private record Correction(PlayerCorrection value) implements Command {
    }

    private record Motion(ActorMotionCommand value) implements Command {
    }

    /**
     * Holds the history and the tracking state for one player, level and connection; it is
     * replaced rather than reset when any of them changes.
     */
    private static final class Session {
        private final LocalPlayer player;
        private final ClientLevel level;
        /**
         * Entities whose movement the session tracks, compared by identity; the player is added at
         * construction.
         */
        private final Set<Entity> actors = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Entities linked to the tracked ones through riding, found by frameParticipants or passed
         * to trackMembers.
         */
        private final Set<Entity> members = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Entities seen in the current frame; these and frameMembers are cleared in complete.
         */
        private final Set<Entity> frameActors = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<Entity> frameMembers = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Frame in which each entity was last seen; entries that are missing or stale cause
         * pruning of actors and members in prepareFrame.
         */
        private final Map<Entity, Long> lastSeen = new IdentityHashMap<>();
        private final PhysicalReplayHistory<PhysicalGraphState> history;
        /**
         * Steps and restores produced before the frame was prepared; prepareFrame admits them into
         * history and then clears the list.
         */
        private final List<Runnable> external = new ArrayList<>();
        private long frame;
        private boolean openFrame;
        private boolean prepared;
        private Entity controlledRoot;
        /**
         * -1 when there is no controlled vehicle or the prediction context does not match it.
         */
        private long controlEpoch = -1L;
        /**
         * Counter bumped on every control change; it is stored in captured graph states and
         * compared by scheduled correction and motion predicates.
         */
        private long controlLease;
        private VehiclePredictionContext.Identity controlIdentity;
        private final List<Command> commands = new ArrayList<>();
        /**
         * Set only for the duration of receiveMotion's lerpMotion, so the motion hook does not
         * record that call.
         */
        private boolean applyingMotion;
        /**
         * Set by applied corrections and motions; consumed by synchronizeCorrectedPosition.
         */
        private boolean positionSync;

        private Session(final LocalPlayer player) {
            this.player = player;
            this.level = (ClientLevel) player.level();
            actors.add(player);
            // Snapshots come from captureFrame. A state counts as valid through valid(player), the
            // frame number comes from the replay context, and frame commands are applied through
            // BedrockMovementEffects with predicted as the entity-id filter.
            history = new PhysicalReplayHistory<>(HISTORY_CAPACITY, this::captureFrame,
                    PhysicalGraphState::recapture,
                    PhysicalGraphState::restore,
                    (previous, next) -> next.changesSince(previous)::apply,
                    state -> state.valid(this.player),
                    PhysicalReplayContext::frame,
                    frame -> BedrockMovementEffects.applyPhysicalCommands(frame, this::predicted));
        }

        /**
         * Linear scan of actors; an id counts only for the player or a tracked boat or horse. A
         * tracked minecart with a matching id, for example, gives false.
         */
        private boolean predicted(final int id) {
            return actors.stream().anyMatch(actor -> actor.getId() == id
                    && (actor == player || actor instanceof AbstractBoat || actor instanceof AbstractHorse));
        }

        /**
         * A repeated begin for the frame already open keeps the prepared state; a new frame resets
         * prepared so the next hook prepares it again.
         */
        private void begin(final long frame) {
            if (openFrame && this.frame == frame) {
                return;
            }
            this.frame = frame;
            openFrame = true;
            prepared = false;
        }

        /**
         * Runs once per open frame, either from preparePhysics or from the first recorded step.
         * Order matters: tracking and pruning come first, then control detection, history.begin,
         * external admission, command scheduling and finally replay.
         */
        private void prepareFrame() {
            if (!openFrame || prepared) {
                return;
            }
            prepared = true;
            final var frame = this.frame;
            final var root = player.getRootVehicle();
            if (root != player) {
                trackVehicle(root);
            }
            // Discover every actor linked to the player and the actors tracked this frame.
            frameParticipants();
            // Drops entities that were removed, changed level or were last seen before the history
            // window; actors and members without an entry are then discarded. The player survives
            // because frameParticipants has just stamped it.
            lastSeen.entrySet().removeIf(entry -> entry.getKey().isRemoved()
                    || entry.getKey().level() != level
                    || entry.getValue() < frame - HISTORY_CAPACITY + 1);
            actors.removeIf(actor -> !lastSeen.containsKey(actor));
            members.removeIf(actor -> !lastSeen.containsKey(actor));

            // Only a boat or horse root that the player controls with local authority counts as
            // controlled.
            final Entity controlled = (root instanceof AbstractBoat || root instanceof AbstractHorse)
                    && root.getControllingPassenger() == player
                    && root.isLocalInstanceAuthoritative() ? root : null;
            final var context = BedrockVehiclePredictions.context(player);
            // The epoch is kept only when the prediction context's vehicle has the same id and
            // UUID as the controlled root; any mismatch yields -1, which also leaves
            // controlIdentity null.
            final var controlEpoch = controlled == null || context == null || context.vehicle() == null
                    || context.vehicle().javaId() != controlled.getId()
                    || !context.vehicle().javaUuid().equals(controlled.getUUID()) ? -1L : context.epoch();
            final var controlIdentity = controlled == null || controlEpoch < 0L
                    ? null : context.vehicle();
            // A change of controlled root or identity invalidates earlier vehicle schedules by
            // bumping the lease.
            if (controlledRoot != controlled || !Objects.equals(this.controlIdentity, controlIdentity)) {
                controlLease++;
            }
            this.controlIdentity = controlIdentity;
            // Capture a newly controlled vehicle (or new epoch) so history can restore it.
            if (controlled != null && (controlledRoot != controlled || this.controlEpoch != controlEpoch)) {
                final var observation = PhysicalActorState.capture(controlled);
                external.add(observation::restore);
            }
            controlledRoot = controlled;
            this.controlEpoch = controlEpoch;
            // history.begin comes before admitting external steps, so steps queued since the last
            // frame join the current frame.
            history.begin(frame);
            history.admitExternal(external);
            external.clear();
            // Scheduling runs after begin so placements can reach the current frame's snapshot.
            scheduleCommands();
            final var dirtyFrame = BedrockMovementEffects.pendingPhysicalFrame(this::predicted);
            if (dirtyFrame >= 0L) {
                history.markDirty(dirtyFrame);
            }
            if (dirtyFrame >= 0L || history.needsReplay()) {
                var replayed = false;
                // Read before replay so a flying-state change caused by the replay can be detected
                // afterwards.
                final boolean trustedFlight = player.getAbilities().flying;
                if (history.needsReplay()) {
                    final var all = allActors();
                    final var predicted = predictedActors();
                    // Keep the network sync flags of every actor and the state of actors that are not predicted.
                    final var network = new IdentityHashMap<Entity, NetworkFlags>();
                    final var unowned = new IdentityHashMap<Entity, PhysicalActorState>();
                    all.forEach(actor -> {
                        network.put(actor, new NetworkFlags(actor.needsSync, actor.syncPosition, actor.syncVelocity));
                        if (!predicted.contains(actor)) {
                            unowned.put(actor, PhysicalActorState.capture(actor));
                        }
                    });
                    // The finally block restores every actor's sync flags even when replay throws,
                    // so replay never leaves network sync state changed.
                    try (var ignored = PhysicalReplayContext.enter(level, player.connection.getConnection(), all)) {
                        replayed = history.replay();
                        if (replayed) {
                            // Restore non-predicted actors, then the replayed relationships of every actor.
                            final var relationships = all.stream().map(PhysicalActorState::relationships).toList();
                            unowned.values().forEach(PhysicalActorState::restore);
                            relationships.forEach(PhysicalActorState::restore);
                            BedrockMovementEffects.finishPhysicalReplay(this::predicted);
                        }
                    } finally {
                        network.forEach((actor, flags) -> {
                            actor.needsSync = flags.needsSync;
                            actor.syncPosition = flags.position;
                            actor.syncVelocity = flags.velocity;
                        });
                    }
                }
                // Refresh abilities if the replay changed the flying state.
                if (replayed && trustedFlight != player.getAbilities().flying) {
                    player.onUpdateAbilities();
                }
                if (!replayed && dirtyFrame >= 0L) {
                    // Nothing was replayed: apply the pending values directly and restart history here.
                    BedrockMovementEffects.replayValuesWithoutRetainedPhysics();
                    history.clear();
                    history.begin(frame);
                }
                // Make sure the current frame has a snapshot.
                if (history.before(frame) == null) {
                    history.begin(frame);
                }
            }
        }

        /**
         * Commands run in arrival order, and the list is cleared afterwards, so a command rejected
         * during scheduling is not retried on a later frame.
         */
        private void scheduleCommands() {
            for (final var command : commands) {
                switch (command) {
                    case Correction correction -> scheduleCorrection(correction.value);
                    case Motion motion -> scheduleMotion(motion.value);
                }
            }
            commands.clear();
        }

        /**
         * The target must resolve to a live entity in this level whose UUID and lifetime match the
         * correction.
         */
        private void scheduleCorrection(final PlayerCorrection correction) {
            final Entity actor = correction.entityId() == player.getId()
                    ? player : level.getEntity(correction.entityId());
            if (actor == null || actor.level() != level || actor.isRemoved()
                    || !actor.getUUID().equals(correction.uuid())
                    || !Objects.equals(BedrockActorState.liveLifetime(actor.getUUID()), correction.lifetime())) {
                return;
            }
            // Vehicle corrections must target the controlled root under the current identity and
            // epoch; player corrections are dropped while the player rides anything.
            if (correction.vehicle()) {
                final var context = BedrockVehiclePredictions.context(player);
                if (actor != controlledRoot || controlIdentity == null || context == null
                        || context.epoch() != correction.vehicleEpoch()
                        || !controlIdentity.javaUuid().equals(correction.uuid())
                        || !controlIdentity.lifetime().equals(correction.lifetime())) {
                    return;
                }
            } else if (actor != player || player.isPassenger()) {
                return;
            }
            // A null placement means the timing falls outside the retained frames, and the
            // correction is discarded.
            final var placement = correction.timing().locate(history.oldestFrame(), history.completedFrame());
            if (placement == null) {
                return;
            }
            final var frame = history.before(placement.frame());
            final var target = frame == null ? null
                    : frame.correctionTarget(actor, player, correction, controlLease);
            if (target == null) {
                return;
            }
            // The lease is captured so the correction is skipped at replay if control changed
            // after scheduling.
            final var lease = controlLease;
            // The final flag parses as pending, or dirty and the retained correction differs from
            // this one.
            history.schedule(placement.frame(),
                    state -> controlLease == lease && state.correctionTarget(actor, player, correction, controlLease) != null,
                    () -> {
                        PhysicalMovementCorrection.apply(actor, correction);
                        positionSync = true;
                    },
                    placement.pending() || placement.dirty() && target.correction().differs(correction));
        }

        /**
         * Resolves the target like scheduleCorrection; non-vehicle commands are accepted only for
         * the player itself.
         */
        private Entity motionActor(final ActorMotionCommand command) {
            final Entity actor = command.entityId() == player.getId()
                    ? player : level.getEntity(command.entityId());
            if (actor == null || actor.level() != level || actor.isRemoved()
                    || !actor.getUUID().equals(command.uuid())
                    || !Objects.equals(BedrockActorState.liveLifetime(actor.getUUID()), command.lifetime())) {
                return null;
            }
            if (!command.vehicle()) {
                return actor == player ? actor : null;
            }
            final var context = BedrockVehiclePredictions.context(player);
            // Vehicle motion only applies to the vehicle the player controls under the current prediction context.
            return actor.getControllingPassenger() == player && actor.isLocalInstanceAuthoritative()
                    && context != null && context.vehicle() != null && context.epoch() == command.vehicleEpoch()
                    && context.vehicle().javaId() == actor.getId()
                    && context.vehicle().javaUuid().equals(command.uuid())
                    && context.vehicle().lifetime().equals(command.lifetime()) ? actor : null;
        }

        /**
         * Commands whose actor cannot be resolved are neither applied nor queued.
         */
        private void receiveMotion(final ActorMotionCommand command) {
            final var actor = motionActor(command);
            if (actor == null) {
                return;
            }
            // Apply the motion now; the motion hook lets it through unrecorded while this flag is set.
            applyingMotion = true;
            try {
                actor.lerpMotion(new Vec3(command.motion().x(), command.motion().y(), command.motion().z()));
            } finally {
                applyingMotion = false;
            }
            commands.add(new Motion(command));
        }

        /**
         * The actor is resolved again because it may have been removed or lost control between
         * receipt and the next prepareFrame.
         */
        private void scheduleMotion(final ActorMotionCommand command) {
            final var actor = motionActor(command);
            if (actor == null) {
                return;
            }
            final var lease = controlLease;
            // The lease check applies only to vehicle commands; player motion depends on
            // acceptsMotion alone.
            history.scheduleMotion(command.timing(),
                    state -> (!command.vehicle() || controlLease == lease)
                            && state.acceptsMotion(actor, player, command, controlLease),
                    () -> {
                        actor.lerpMotion(new Vec3(command.motion().x(), command.motion().y(), command.motion().z()));
                        positionSync = true;
                    });
        }

        /**
         * Returns a fresh identity set, so callers may hold it while actors and members change.
         */
        private Set<Entity> allActors() {
            final var all = Collections.<Entity>newSetFromMap(new IdentityHashMap<>());
            all.addAll(actors);
            all.addAll(members);
            return all;
        }

        /**
         * True when the vehicle is already tracked, when the player rides it directly or
         * indirectly, or when the player is among the new passengers.
         */
        private boolean relevant(final Entity vehicle, final List<Entity> passengers) {
            return actors.contains(vehicle) || vehicle.hasIndirectPassenger(player)
                    || passengers.contains(player);
        }

        /**
         * Stamps the vehicle and its current passengers with the current frame so pruning keeps
         * them.
         */
        private void trackVehicle(final Entity vehicle) {
            actors.add(vehicle);
            frameActors.add(vehicle);
            lastSeen.put(vehicle, frame);
            trackMembers(vehicle.getPassengers());
        }

        private void trackMembers(final Iterable<Entity> members) {
            members.forEach(actor -> {
                this.members.add(actor);
                frameMembers.add(actor);
                lastSeen.put(actor, frame);
            });
        }

        /**
         * Breadth-first walk over passenger and vehicle links from the root, the player and this
         * frame's tracked entities. The result set skips entities already visited, so riding
         * cycles end. Every visited entity is stamped in lastSeen and added to members as a side
         * effect of each call.
         */
        private Set<Entity> frameParticipants() {
            final var result = Collections.<Entity>newSetFromMap(new IdentityHashMap<>());
            final var pending = new ArrayDeque<Entity>();
            pending.add(player.getRootVehicle());
            pending.add(player);
            pending.addAll(frameActors);
            pending.addAll(frameMembers);
            while (!pending.isEmpty()) {
                final var actor = pending.removeFirst();
                if (!result.add(actor)) {
                    continue;
                }
                pending.addAll(actor.getPassengers());
                if (actor.getVehicle() != null) {
                    pending.add(actor.getVehicle());
                }
                lastSeen.put(actor, frame);
                members.add(actor);
            }
            return result;
        }

        /**
         * Passes the physical set, the participant graph and the current lease to the snapshot.
         */
        private PhysicalGraphState captureFrame() {
            // The player, its root vehicle and the actors tracked this frame are captured physically.
            final var physical = Collections.<Entity>newSetFromMap(new IdentityHashMap<>());
            physical.add(player);
            physical.add(player.getRootVehicle());
            physical.addAll(frameActors);
            return PhysicalGraphState.capture(physical, frameParticipants(), controlLease);
        }

        /**
         * The step is recorded immediately. Its replay goes into history once the frame is
         * prepared, otherwise into external until the next prepareFrame.
         */
        private void admit(final Set<Entity> involved, final Runnable live, final Runnable historical) {
            final var step = new PhysicalReplayContext.PhysicalStep(level.getGameTime(), involved,
                    Minecraft.getInstance().getCameraEntity(), frameParticipants(), live, historical);
            step.record();
            if (openFrame && prepared) {
                history.record(step::replay);
            } else {
                external.add(step::replay);
            }
        }

        /**
         * By default a step is attributed to the player and any boat or horse it controls.
         */
        private void record(final Runnable step) {
            record(predictedActors(), step);
        }

        /**
         * With no open frame the step simply runs. Otherwise prepareFrame runs first, so history
         * has begun the frame before the first step is recorded.
         */
        private void record(final Set<Entity> predictedActors, final Runnable step) {
            if (!openFrame) {
                step.run();
                return;
            }
            prepareFrame();
            final var recorded = observe(predictedActors, step);
            recorded.record();
            history.record(recorded::replay);
        }

        private PhysicalReplayContext.PhysicalStep observe(final Set<Entity> predictedActors,
                                                           final Runnable step) {
            return new PhysicalReplayContext.PhysicalStep(level.getGameTime(), predictedActors,
                    Minecraft.getInstance().getCameraEntity(), frameParticipants(), step);
        }

        /**
         * Saved sync flags for one entity, restored after replay.
         */
        private record NetworkFlags(boolean needsSync, boolean position, boolean velocity) {
        }

        /**
         * Same boat-or-horse control test as prepareFrame, but based on the player's current root
         * rather than the stored controlledRoot.
         */
        private Set<Entity> predictedActors() {
            final var result = Collections.<Entity>newSetFromMap(new IdentityHashMap<>());
            result.add(player);

            final var root = player.getRootVehicle();
            if ((root instanceof AbstractBoat || root instanceof AbstractHorse)
                    && root.getControllingPassenger() == player
                    && root.isLocalInstanceAuthoritative()) {
                result.add(root);
            }
            return result;
        }
    }
}
